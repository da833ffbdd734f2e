/*
 * Entry screen that decides, each time it starts, whether to show the privacy dialog or move on.
 * The stored consent flag and version code are compared with the installed version, and only
 * consent given for this exact version skips the dialog. Accepting saves the version and consent,
 * then opens MainActivity when the user is online and LoginActivity otherwise. Declining saves the
 * version with consent false and closes the screen.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.tools.PublicFun;
import com.torbezo.trustaccess.ui.vsgcustom.VsgPrivacyDialog;

public class InitActivity extends AppCompatActivity {

    private boolean isCheckPrivacy = false;
    private long currentVersionCode;
    private long versionCode;
    private VsgPrivacyDialog mPrivacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    /**
     * The check sits in onStart rather than onCreate, so it repeats each time the screen becomes
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkPrivacy();
    }

    private void checkPrivacy() {
        currentVersionCode = PublicFun.getAppVersionCode(this);
        versionCode = PreferenceKeyConfig.getVersionCode(this);
        isCheckPrivacy = PreferenceKeyConfig.getPrivacy(this); // 是否已经同意免责声明

        // Example: consent stored for version 5 while version 6 is installed shows the dialog
        // again.
        if (isCheckPrivacy && versionCode == currentVersionCode) {
            initLoginView();
        } else {
            showPrivacy();
        }
    }

    /**
     * 弹出免责声明对话框
     */
    private void showPrivacy() {
        // onStart runs again when the screen comes back: the dialog still up is kept
        if (mPrivacyDialog != null && mPrivacyDialog.isShowing()) {
            return;
        }
        VsgPrivacyDialog dialog = mPrivacyDialog = new VsgPrivacyDialog(this);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                PreferenceKeyConfig.setVersionCode(InitActivity.this, currentVersionCode);
                PreferenceKeyConfig.setPrivacy(InitActivity.this, true);
                initLoginView();
            }
        });
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                PreferenceKeyConfig.setVersionCode(InitActivity.this, currentVersionCode);
                PreferenceKeyConfig.setPrivacy(InitActivity.this, false);
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a rotation destroys the screen with the dialog up; the new screen shows its own
        if (mPrivacyDialog != null) {
            mPrivacyDialog.dismiss();
        }
    }

    /**
     * finish removes this screen, so Back does not return to it.
     */
    private void initLoginView() {
        if (AuthStateManager.getStateManager().getUserState() == AuthStateManager.UserState.ON_LINE) {
            startActivity(new Intent(InitActivity.this, MainActivity.class));
        } else {
            startActivity(new Intent(InitActivity.this, LoginActivity.class));
        }
        finish();
    }
}
