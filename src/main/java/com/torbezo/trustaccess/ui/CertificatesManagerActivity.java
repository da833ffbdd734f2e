/*
 * Shows two certificate lists, local and external, in one content container and switches between
 * them from two tab views. The view setup creates both fragments once and shows the local one
 * first. Each tab click starts a new fragment transaction, kept in a shared field, and commits it
 * only when the chosen tab differs from tabIndex. The external tab first goes through a storage
 * permission helper, and only that helper's accept callback restyles the tabs and commits.
 * setTableClickEnable locks the tabs behind a waiting dialog, and permission results reaching the
 * activity are forwarded to EasyPermissionHelper.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.ui.externalstoragepermission.RequestExternalStoragePermissionHelper;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialogWaitingBar;
import com.zyq.easypermission.EasyPermissionHelper;

public class CertificatesManagerActivity extends AppCompatBaseActivity {
    private TextView mLocalTab;
    private TextView mExternalTab;
    private LocalCertsMangagerFragment mLocalCertsFragment;
    private ExternalCertsManagerFragment mExternalCertsFragment;
    /**
     * Index of the tab now shown, 0 for local and 1 for external, matching the indices given to
     * the listeners; a click on the same index skips the commit.
     */
    private int tabIndex = 0;
    /**
     * Index the external-tab flow is heading for, recorded before the asynchronous permission
     * check so the callback can compare it with tabIndex.
     */
    private int targetTabIndex = 0;
    /**
     * While false, tab clicks return at once without starting a transaction.
     */
    private boolean mIsTableClickAble = true;
    /**
     * Shared by onClick and the permission callback; each click begins a fresh transaction because
     * a committed one cannot be reused.
     */
    FragmentTransaction mFragmentTransaction;
    private FragmentManager mFragmetManager;
    private VsgDialogWaitingBar mProgressDialog = null;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        initView();

        mFragmetManager.removeOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        });
    }

    private void initView() {
        setContentView(R.layout.activity_certificates_manager);
        mLocalTab = (TextView) findViewById(R.id.tab_local);
        mExternalTab = (TextView) findViewById(R.id.tab_external);

        // Indices 0 and 1 line up with the initial tabIndex of 0, so the local tab counts as
        // already shown.
        mLocalTab.setOnClickListener(new MyOnClickListener(0));
        mExternalTab.setOnClickListener(new MyOnClickListener(1));
        mExternalCertsFragment = new ExternalCertsManagerFragment();
        mLocalCertsFragment = new LocalCertsMangagerFragment();
        mLocalTab.setBackgroundResource(R.drawable.cert_selected_tab);
        mFragmetManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmetManager.beginTransaction();
        mFragmentTransaction.replace(R.id.content, mLocalCertsFragment);
        mFragmentTransaction.commit();
    }
    /**
     * Builds the dialog only when none exists, so the text is applied only on creation and later
     * calls just re-show the same dialog.
     */
    private void showProgressDialog(int resource)
    {
        if(mProgressDialog == null)
        {
            mProgressDialog = new VsgDialogWaitingBar(this, true);
            mProgressDialog.setText(resource);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog()
    {
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
        // Clearing the field makes the next show build a new dialog with the requested text.
        mProgressDialog = null;
    }
    /**
     * Passing false shows the waiting dialog and blocks tab switching; passing true dismisses it
     * and re-enables clicks.
     */
    protected void setTableClickEnable(boolean enable){
        if(enable == false)
        {
            showProgressDialog(R.string.cache_externalcert);
        }
        else
        {
            dismissProgressDialog();
        }
        mIsTableClickAble = enable;
    }
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        // The toolbar home button closes this screen.
        if (itemId == android.R.id.home)
        {
            this.finish();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so EasyPermissionHelper can complete requests whose results come back through
        // this activity.
        EasyPermissionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    class MyOnClickListener implements View.OnClickListener {
        int index = 0;

        public MyOnClickListener(int i) {
            index = i;
            targetTabIndex = i;
        }

        public void onClick(View v) {
            if(mIsTableClickAble == false)
            {
                return;
            }
            mFragmentTransaction = mFragmetManager.beginTransaction();
            switch (v.getId()) {
                // The local tab needs no permission, so it is restyled immediately and falls
                // through to the shared commit check below.
                case R.id.tab_local:
                    mLocalTab.setBackgroundResource(R.drawable.cert_selected_tab);
                    mLocalTab.setTextColor(Color.parseColor("#27405a"));
                    mExternalTab.setBackgroundResource(R.drawable.cert_common_tab);
                    mExternalTab.setTextColor(Color.parseColor("#8f97a1"));
                    mFragmentTransaction.replace(R.id.content, mLocalCertsFragment);
                    break;
                case R.id.tab_external:
                    targetTabIndex = index;
                    RequestExternalStoragePermissionHelper requestExternalStoragePermissionHelper = new RequestExternalStoragePermissionHelper(CertificatesManagerActivity.this);
                    requestExternalStoragePermissionHelper.setRequestExternalStoragePermissionCallBack(new RequestExternalStoragePermissionHelper.RequestExternalStoragePermissionCallBack() {
                        @Override
                        public void onRequestExternalStoragePermissionAccept() {
                            mLocalTab.setBackgroundResource(R.drawable.cert_common_tab);
                            mLocalTab.setTextColor(Color.parseColor("#8f97a1"));
                            mExternalTab.setBackgroundResource(R.drawable.cert_selected_tab);
                            mExternalTab.setTextColor(Color.parseColor("#27405a"));
                            mFragmentTransaction.replace(R.id.content, mExternalCertsFragment);
                            // For example, with tabIndex 0, an accepted external click has target
                            // 1, so 1 != 0 commits and tabIndex becomes 1; a second accepted click
                            // compares 1 with 1 and commits nothing.
                            if (targetTabIndex != tabIndex) {
                                mFragmentTransaction.commit();
                            }
                            tabIndex = targetTabIndex;
                        }
                    });
                    // Returning here keeps the shared commit below from running before permission
                    // is accepted; if it is never accepted, the tabs and fragment stay as they
                    // were.
                    requestExternalStoragePermissionHelper.checkExternalStoragePermission();
                    // the transaction is committed by the permission callback
                    return;
            }
            // For example, clicking local while tabIndex is 0 restyles the tabs but commits
            // nothing, since 0 == 0.
            if (index != tabIndex) {
                mFragmentTransaction.commit();
            }
            tabIndex = index;
        }
    }
}
