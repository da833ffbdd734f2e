/*
 * Lists the locally stored certificates, lets the user tick rows and delete them, and starts the
 * installer to add new ones. Loading starts in onCreate through a CertsLoader, whose callback
 * swaps in the new list, hands it to the adapter and refreshes which panel is visible. The adapter
 * keeps a checked flag per position and, together with the select-all box, fills mSelected, which
 * the delete task walks. Deletion runs in the background on a copy of the list and then passes the
 * shrunk copy back to the adapter. Returning from the installer triggers a full reload.
 */
package com.torbezo.trustaccess.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.certinstaller.CertInstallerMain;
import com.torbezo.trustaccess.certinstaller.CredentialHelper;
import com.torbezo.trustaccess.data.CertsLoader;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.tools.CertInfo;
import com.torbezo.trustaccess.ui.externalstoragepermission.RequestExternalStoragePermissionHelper;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialogWaitingBar;

import java.io.File;
import java.util.ArrayList;

public class LocalCertsMangagerFragment extends Fragment implements CertsLoader.CertLoadCallback, View.OnClickListener {
    /**
     * Request code for the installer activity; onActivityResult accepts only this code.
     */
    private static final int REQUEST_UNLOCK = 1;
    /**
     * Latest list from the loader. During a delete it is replaced by a copy, and after an install
     * by an empty list, before the adapter is told, so it can briefly differ from what the adapter
     * shows.
     */
    private ArrayList<CertInfo> mCertificateList;
    private ListView mCertListView;
    private LinearLayout mListLayout;
    private RelativeLayout mCertTextLayout;
    private TextView mCertTextView1;
    private TextView mCertTextView2;
    private CertificateAdapter mCertAdapter;
    /**
     * True from the start of a load until its callback, and makes updateView show the loading text
     * instead of the list.
     */
    private boolean mIsLoading = false;
    private CheckBox mSelectAll;
    /**
     * Certificates currently ticked; written by the row and select-all handlers, and read and
     * cleared by the delete task.
     */
    private ArrayList<CertInfo> mSelected;
    private LinearLayout mSelectAllGroup;

    /**
     * Binds certificate rows to list views with one checkbox each. The checked state lives in mMap
     * by position rather than in the row views, because ListView recycles views across positions.
     */
    private class CertificateAdapter extends BaseAdapter{
        private ArrayList<CertInfo> mCertInfos;
        /**
         * Size of the list last bound, used by the list-taking notifyDataSetChanged to tell growth
         * from shrinkage.
         */
        private int mSize;
        private SparseBooleanArray mMap;
        private ViewHolder holder;

        private CertificateAdapter(ArrayList<CertInfo> certInfos){
            mCertInfos = certInfos;
            // Sized from the fragment's list, which is the same object that onCreate passes in.
            mSize = mCertificateList.size();
            mMap = new SparseBooleanArray();
            for(int i = 0;i < mCertificateList.size();i ++) {
                mMap.put(i,false);
            }
        }

        /**
         * Rebinds to a new list and resizes the per-position flags. When the list grows or keeps its
         * size, new rows start unchecked and mSelected is rebuilt from the flags of the old
         * positions. When it shrinks, the surviving positions are all cleared. The select-all box is
         * always unticked afterwards.
         */
        public void notifyDataSetChanged( ArrayList<CertInfo> certInfos){
            mCertInfos = certInfos;
            int size = certInfos.size();
            if(mSize <= size){
                mSelected.clear();
                for(int i = mSize;i < size;i ++){
                    mMap.put(i,false);
                }
                for(int i = 0;i < mSize;i ++){
                    if(mMap.get(i)){
                        // Positions are reused against the new list: a reload lists the rows in
                        // the order they were stored, and an install adds its row at the end.
                        mSelected.add(mCertInfos.get(i));
                    }
                }
            }else if(mSize > size){
                for(int i = 0;i < size;i ++){
                    mMap.put(i,false);
                }
            }

            mSelectAll.setChecked(false);
            mSize = size;
            super.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return mCertInfos.size();
        }

        @Override
        public String getItem(int i) {
            return mCertInfos.get(i).getFileName();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.manager_local_cert_item,
                        viewGroup, false);
                holder = new ViewHolder();
                holder.mAliasTextView = (TextView) view.findViewById(R.id.manager_cert_item_alias);
                holder.mSubjectTextView = (TextView) view.findViewById(R.id.manager_cert_item_subject);
                holder.mCheckBox = (CheckBox) view.findViewById(R.id.manager_cert_item_selected);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Even positions get the tinted background and odd ones stay transparent, giving
            // striped rows; for example, positions 0 and 2 are tinted and 1 is not.
            if (position % 2 == 0) {
                view.setBackgroundResource(R.color.cert_manager_item_bg);
            } else {
                view.setBackgroundResource(android.R.color.transparent);
            }
            final CertInfo certInfo = mCertInfos.get(position);
            final String alias = certInfo.getFileName();
            holder.mAliasTextView.setText(alias);
            final String subject = certInfo.getSubject();
            holder.mSubjectTextView.setText(subject);

            final CheckBox checkBox = holder.mCheckBox;
            // Restores the stored flag, since a recycled view may still show the checkbox state of
            // another position.
            checkBox.setChecked(mMap.get(position));
            // A new listener is set on every bind, so a recycled checkbox updates the flag and
            // mSelected for its current position and certificate, not for the one it was first
            // created for.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMap.put(position, checkBox.isChecked());
                    if(checkBox.isChecked()){
                        mSelected.add(certInfo);
                    }else {
                        // Removal goes by equals on CertInfo and drops the first matching entry.
                        mSelected.remove(certInfo);
                    }
                }
            });

            return view;
        }

        /**
         * Ticks every unticked row and appends it to mSelected; rows already ticked are skipped so
         * they are not added twice.
         */
        public void selectAll() {
            for (int i = 0; i < getCount(); i++) {
                if (!isChecked(i)) {
                    mMap.put(i,true);
                    mSelected.add(mCertInfos.get(i));
                }
            }

            // This is the inherited no-argument refresh, not the list-taking overload, so mSize,
            // mCertInfos and the select-all box are left as they are.
            notifyDataSetChanged();
        }

        /**
         * Unticks all rows; mSelected is emptied as soon as any ticked row is found.
         */
        public void selectNone() {
            for (int i = 0; i < getCount(); i++) {
                if (isChecked(i)) {
                    mMap.put(i,false);
                    mSelected.clear();
                }
            }
            notifyDataSetChanged();
        }

        /**
         * SparseBooleanArray.get returns false for a position that was never stored.
         */
        private boolean isChecked(int position) {
            return mMap.get(position);
        }
    }

    private static class ViewHolder {
        TextView mAliasTextView;
        TextView mSubjectTextView;
        CheckBox mCheckBox;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lists and adapter are created before the view exists, and the load started here may
        // finish before onCreateView runs; updateView does nothing until the view is built.
        super.onCreate(savedInstanceState);
        mCertificateList = new ArrayList<CertInfo>();
        mSelected = new ArrayList<CertInfo>();
        mCertAdapter = new CertificateAdapter(mCertificateList);
        certsLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_certificates_manager, container, false);
        mListLayout = (LinearLayout) view.findViewById(R.id.cert_list_group);
        mSelectAllGroup = (LinearLayout) view.findViewById(R.id.select_all_group);
        mCertTextLayout = (RelativeLayout) view.findViewById(R.id.cert_text_group);
        mCertTextView1 = (TextView) view.findViewById(R.id.cert_text);
        mCertTextView2 = (TextView) view.findViewById(R.id.cert_text2);
        mCertListView = (ListView) view.findViewById(R.id.cert_list);
        // Empty ViewStub placeholders as header and footer shift ListView positions by one against
        // adapter positions. The row listeners capture adapter positions, so they are not
        // affected.
        mCertListView.addHeaderView(new ViewStub(getActivity()));
        mCertListView.addFooterView(new ViewStub(getActivity()));
        mCertListView.setAdapter(mCertAdapter);
        mSelectAll = (CheckBox) view.findViewById(R.id.select_all);
        // Ticking the box selects every row and unticking clears them all; the adapter's
        // list-taking refresh unticks the box again whenever a new list arrives.
        mSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectAll.isChecked()){
                    mCertAdapter.selectAll();
                } else {
                    mCertAdapter.selectNone();
                }
            }
        });
        mSelectAll.setChecked(false);

        // The cast needs the host to be an AppCompatActivity with a support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Inflated against a throwaway LinearLayout so the root gets layout params without being
        // attached; it becomes the action bar's custom view below.
        ViewGroup actionBarTitle = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.certs_manager_actionbar_title, new LinearLayout(getActivity()), false);
        ((TextView)actionBarTitle.findViewById(R.id.common_title)).setText(R.string.certificate_manager);
        // The shared title layout has a local and an external variant; only the local one is
        // shown.
        actionBarTitle.findViewById(R.id.for_local_certs).setVisibility(View.VISIBLE);
        actionBarTitle.findViewById(R.id.for_external_certs).setVisibility(View.GONE);

        TextView certsInstall = (TextView) actionBarTitle.findViewById(R.id.certs_install);
        // Install and delete both go to this fragment's onClick, which switches on the view id.
        certsInstall.setOnClickListener(this);

        TextView certsDelete = (TextView) actionBarTitle.findViewById(R.id.certs_delete);

        RelativeLayout returnGroup = (RelativeLayout)actionBarTitle.findViewById(R.id.return_group);

        returnGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        certsDelete.setOnClickListener(this);

        actionBar.setCustomView(actionBarTitle);
        // Shows only the custom view, in place of the default title and home button.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0.0f);

        //refresh list
        updateView();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void certsLoad() {
        // Loading is marked before the loader starts, so any updateView call in between shows the
        // loading text; the result arrives in certLoadFinished.
        mIsLoading = true;
        CertsLoader loader = new CertsLoader(this, CertsLoader.LoadType.LOCAL);
        loader.execute();
    }

    // Callback when certs is loaded.
    @Override
    public void certLoadFinished(ArrayList<CertInfo> certificates) {
        mIsLoading = false;
        // A null result clears the loading flag but leaves the list, the adapter and the panels as
        // they were.
        if (certificates != null) {
            mCertificateList = certificates;
            // Passing the same list keeps mCertificateList and the adapter's list the same object
            // until the next delete or reload.
            mCertAdapter.notifyDataSetChanged(certificates);
            updateView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any result code, so the list is reloaded even if the installer was cancelled;
        // any other request code throws.
        switch (requestCode) {
            case REQUEST_UNLOCK:
                // refresh list; the adapter keeps showing the old list until the reload hands it the new one
                mCertificateList = new ArrayList<CertInfo>();
                certsLoad();
                break;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Returns false when the file is absent or cannot be removed; the delete loop then skips the
     * remaining clean-up for that certificate.
     */
    private boolean deletefile(String fileName){
        File file = new File(fileName);
        return file.delete();
    }

    protected void showDeleteDialog() {
        // Asks for confirmation. On OK it shows a waiting bar that cannot be cancelled, runs the
        // deletion in the background and closes the confirmation dialog right after starting it.
        final VsgDialog vsgDialog = new VsgDialog(getActivity(), VsgDialog.DialogType.INQUIRY);
        vsgDialog.setDialgText(getString(R.string.delete_string));
        vsgDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final VsgDialogWaitingBar vsgDialogWaitingBar = new VsgDialogWaitingBar(getActivity(), true);
                vsgDialogWaitingBar.setText(R.string.deleting);
                vsgDialogWaitingBar.setCancelable(false);
                vsgDialogWaitingBar.show();
                AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        String filePath;
                        // the adapter keeps showing its list until onPostExecute hands it the shrunk copy
                        mCertificateList = new ArrayList<CertInfo>(mCertificateList);
                        VsgDataSource dataSource = new VsgDataSource(TrustAccessApp.getContext());
                        dataSource.open();
                        for (int i = 0; i < mSelected.size(); i++) {
                            CertInfo certInfo = mSelected.get(i);
                            String fileName = certInfo.getFileName();
                            CertInfo.CertType certType = certInfo.getCertType();
                           // LOCAL_SM2 certificates are looked up by file name in the SM2 folder,
                           // and every other type in the RSA folder.
                           filePath = (certType == CertInfo.CertType.LOCAL_SM2) ? CredentialHelper.LOCAL_SM2_P12_PATH + File.separator + fileName : CredentialHelper.LOCAL_RSA_P12_PATH + File.separator + fileName;
                            // The password file, the database row and the list entry are removed
                            // only after the certificate file itself is deleted; a failed delete
                            // leaves the certificate listed.
                            if (deletefile(filePath)) {
                                String passwordPath = (certType == CertInfo.CertType.LOCAL_SM2) ? CredentialHelper.LOCAL_SM2_P12PASSWORD_PATH + File.separator + fileName : CredentialHelper.LOCAL_RSA_P12PASSWORD_PATH + File.separator + fileName;
                                deletefile(passwordPath);
                                dataSource.deleteLocalCert(certInfo);
                                mCertificateList.remove(mSelected.get(i));
                            }
                        }
                        dataSource.close();
                        // The selection is cleared whether or not each delete succeeded, and the
                        // task returns true in every case.
                        mSelected.clear();
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        vsgDialogWaitingBar.dismiss();
                        // For example, with five rows of which two were deleted, the size drops
                        // from 5 to 3, so the adapter clears flags 0 to 2. If nothing was deleted,
                        // the size stays the same and mSelected is rebuilt from the flags still
                        // set.
                        mCertAdapter.notifyDataSetChanged(mCertificateList);
                        updateView();
                    }
                };
                deleteTask.execute();
                vsgDialog.dismiss();
            }
        });
        vsgDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.certs_install:
                RequestExternalStoragePermissionHelper requestExternalStoragePermissionHelper = new RequestExternalStoragePermissionHelper(getActivity());
                requestExternalStoragePermissionHelper.setRequestExternalStoragePermissionCallBack(new RequestExternalStoragePermissionHelper.RequestExternalStoragePermissionCallBack() {
                    @Override
                    public void onRequestExternalStoragePermissionAccept() {
                        Intent intent = new Intent(getActivity(), CertInstallerMain.class);
                        startActivityForResult(intent, REQUEST_UNLOCK);
                    }
                });
                // The installer starts only from the accept callback, once the storage permission
                // check passes.
                requestExternalStoragePermissionHelper.checkExternalStoragePermission();
                break;
            case R.id.certs_delete:
                // Delete does nothing when no row is ticked, so the dialog never opens with an
                // empty selection.
                if (mSelected.size() == 0) {
                    break;
                }

                showDeleteDialog();
                break;
        }
    }

    /**
     * Picks one of three states: the loading text, an empty-list message with install
     * instructions, or the list. It returns early when there is no view yet, as when the loader
     * finishes before onCreateView.
     */
    protected void updateView() {
        if (getView() == null) {
            return;
        }

        if (mIsLoading) {
            mListLayout.setVisibility(View.GONE);
            mCertTextLayout.setVisibility(View.VISIBLE);
            mCertTextView2.setVisibility(View.GONE);
            mCertTextView1.setText(R.string.loading);
        } else if (mCertificateList.size() == 0) {
            mListLayout.setVisibility(View.GONE);
            mCertTextLayout.setVisibility(View.VISIBLE);
            mCertTextView1.setText(R.string.no_certificates);
            mCertTextView2.setVisibility(View.VISIBLE);
            // From KitKat on, a fixed message is used; older versions format the external storage
            // directory into the message twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mCertTextView2.setText(R.string.install_new_cert_message_kitkat);
            } else {
                mCertTextView2.setText(getString(R.string.install_new_cert_message,
                        Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory()));
            }
        } else {
            // The select-all group is made visible only here, and the other two states do not hide
            // it again.
            mSelectAllGroup.setVisibility(View.VISIBLE);
            mListLayout.setVisibility(View.VISIBLE);
            mCertTextLayout.setVisibility(View.GONE);
        }
    }
}
