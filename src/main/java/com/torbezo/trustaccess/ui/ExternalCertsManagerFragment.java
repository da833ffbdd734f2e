/*
 * Lists the certificates found by an external-type CertsLoader and lets the user ask
 * ExternalKeyManager to cache them again. onCreate starts the first load; certLoadFinished copies
 * the result into the adapter and switches between the list and a no-certificates message. The
 * refresh control registers this fragment with ExternalKeyManager, calls cacheCerts and disables
 * the activity's tab clicks; externalKeyServiceReturn turns them back on and reloads. onCreateView
 * also replaces the action bar with a custom title showing the external-certificate controls.
 */
package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.CertsLoader;
import com.torbezo.trustaccess.logic.ExternalKeyManager;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.tools.CertInfo;

import java.util.ArrayList;

public class ExternalCertsManagerFragment extends Fragment implements CertsLoader.CertLoadCallback, ExternalKeyManager.ExternalKeyServiceReturn {
    private TrustAccessApp app;
    private CertificateAdapter mCertAdapter;
    private ArrayList<CertInfo> mCertificateList;
    private TextView mCertTextView1;
    private TextView mCertTextView2;
    private ListView mCertListView;
    private RelativeLayout mCertTextLayout;

    @Override
    public void externalKeyServiceReturn(ExternalKeyManager.ExternalKeyServiceExcuteResult result) {
        ((CertificatesManagerActivity)getActivity()).setTableClickEnable(true);
        mCertificateList.clear();
        certsLoad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCertificateList = new ArrayList<>();
        // The adapter is built around this same list object, which its notifyDataSetChanged(list)
        // later clears and refills.
        mCertAdapter = new CertificateAdapter(mCertificateList);
        app = (TrustAccessApp)getActivity().getApplication();
        // The load starts before any view exists; its result comes back through certLoadFinished.
        certsLoad();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_external_certificates_manager, container, false);
        mCertListView = (ListView)view.findViewById(R.id.external_cert_list) ;
        mCertListView.setAdapter(mCertAdapter);
        // A ViewStub has zero size and draws nothing, so this footer adds an empty entry at the
        // end of the list.
        ViewStub tipStrStub = new ViewStub(getActivity());
        mCertListView.addFooterView(tipStrStub);
        mCertTextLayout = (RelativeLayout)view.findViewById(R.id.cert_text_group);
        mCertTextView1 = (TextView) view.findViewById(R.id.cert_text);
        mCertTextView2 = (TextView) view.findViewById(R.id.cert_text2);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        LinearLayout tempLayout = new LinearLayout(getActivity());
        LayoutInflater inflater_ac = LayoutInflater.from(getActivity());
        ViewGroup titleView = (ViewGroup) inflater_ac.inflate(R.layout.certs_manager_actionbar_title, tempLayout, false);
        TextView common_title = (TextView) titleView.findViewById(R.id.common_title);
        common_title.setText(R.string.certificate_manager);
        // The shared title layout holds both local and external controls; only the external group
        // is shown here.
        LinearLayout local_certs_group = (LinearLayout)titleView.findViewById(R.id.for_local_certs);
        local_certs_group.setVisibility(View.GONE);
        LinearLayout external_certs_group = (LinearLayout)titleView.findViewById(R.id.for_external_certs);
        external_certs_group.setVisibility(View.VISIBLE);
        final TextView refresh = (TextView)titleView.findViewById(R.id.certs_refresh);
        refresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This fragment registers itself before cacheCerts; tab clicks stay disabled until
                // externalKeyServiceReturn enables them again.
                ExternalKeyManager.getInstance().register(ExternalCertsManagerFragment.this);
                ExternalKeyManager.getInstance().cacheCerts();
                ((CertificatesManagerActivity)getActivity()).setTableClickEnable(false);
            }
        });
        RelativeLayout return_group = (RelativeLayout) titleView.findViewById(R.id.return_group);
        return_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        actionBar.setCustomView(titleView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0f);
        return view;
    }

    private void certsLoad(){
        new CertsLoader(this, CertsLoader.LoadType.EXTERNAL).execute();
    }

    @Override
    public void certLoadFinished(ArrayList<CertInfo> certs) {
        // A null result leaves list and message as they were. An empty list shows the
        // no-certificates text with its second line; any other size hides the message group.
        if(certs != null) {
            mCertificateList = certs;
            if(mCertificateList.size() == 0){
                mCertTextLayout.setVisibility(View.VISIBLE);
                mCertTextView1.setText(R.string.no_certificates);
                mCertTextView2.setVisibility(View.VISIBLE);
                mCertTextView2.setText(R.string.can_not_find_external_certificates);
            } else {
                mCertTextLayout.setVisibility(View.GONE);
            }
            // The adapter copies the items into its own list, so later changes to mCertificateList
            // reach the view only through another call like this.
            mCertAdapter.notifyDataSetChanged(mCertificateList);
        }
    }

    private class CertificateAdapter extends BaseAdapter {

        private ArrayList<CertInfo> mCertList = new ArrayList<CertInfo>();
        private ViewHolder holder;

        private CertificateAdapter(ArrayList<CertInfo>certList){
            mCertList = certList;
        }
        /**
         * Clears and refills the list it was built with rather than keeping the new one, so the
         * adapter's list object never changes.
         */
        public void notifyDataSetChanged(ArrayList<CertInfo> certList) {
            mCertList.clear();
            mCertList.addAll(certList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCertList.size();
        }

        @Override
        public String getItem(int position) {
            return mCertList.get(position).getFileName();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position,  View convertView, ViewGroup parent) {
            // Rows are inflated once and reused through the ViewHolder in the tag; a recycled row
            // only gets its texts and background rewritten.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.manager_external_cert_item, parent, false);
                holder = new ViewHolder();
                holder.mAliasTextView = (TextView) convertView.findViewById(R.id.manager_cert_item_alias);
                holder.mSubjectTextView = (TextView)convertView.findViewById(R.id.manager_cert_item_subject);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows alternate backgrounds: even positions such as 0 and 2 are transparent, odd ones
            // such as 1 and 3 use cert_manager_item_bg.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(android.R.color.transparent);
            } else {
                convertView.setBackgroundResource(R.color.cert_manager_item_bg);
            }
            // The file name serves as the alias line, the same value getItem returns.
            String alias = mCertList.get(position).getFileName();
            holder.mAliasTextView.setText(alias);
            String subjectStr = mCertList.get(position).getSubject();
            holder.mSubjectTextView.setText(subjectStr);
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView mAliasTextView;
        TextView mSubjectTextView;
    }
}
