/*
 * Lets a signed-in user change their password: three fields are checked locally, then
 * AuthFunction.pwdChangeAuth sends the trimmed old and new passwords. The activity registers as a
 * listener on the shared AuthStateManager in onCreate and unregisters in onDestroy. MODIFY_PASSWD
 * shows a non-cancelable progress dialog. MODIFY_PASSWD_SUCCESS saves the new password to the
 * local VsgDataSource record for the current gateway and user and closes the screen. A non-zero
 * failure code hides the progress and shows an error dialog; back, up and the title's return row
 * all just finish.
 */
package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.tools.CommonDialogs;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgProgress;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

public class PwdChangeActivity extends AppCompatBaseActivity implements AuthStateManager.AuthStateListener {
    private final String TAG = PwdChangeActivity.class.getSimpleName();

    public static final String PWDCHANGE_OLDPWD = "oldpwdchange";
    public static final String PWDCHANGE_NEWPWD = "newpwdchange";

    private EditText mOldpasswd;
    private EditText mNewpassword;
    private EditText mConfirmPassword;
    private Button mLoginConfirm;
    protected AuthStateManager mAuthStateManager = null; // 管理认证流程
    /**
     * Created lazily on first show and set back to null on dismiss, so each show after a dismiss
     * builds a new dialog.
     */
    private VsgProgress mProgress;
    private VsgDialog mErrorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwdchange);

        ActionBar actionBar = getSupportActionBar();
        ViewGroup customeView = (ViewGroup) LayoutInflater.from(this)
                .inflate(R.layout.common_actionbar_title, new LinearLayout(this), false);
        actionBar.setCustomView(customeView);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);

        RelativeLayout return_group = (RelativeLayout) customeView.findViewById(R.id.return_group);
        return_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PwdChangeActivity.this.finish();
            }
        });

        TextView common_title = (TextView) customeView.findViewById(R.id.common_title);
        common_title.setText(R.string.modify_password);

        mAuthStateManager = AuthStateManager.getStateManager();
        // Registration must be matched by the unregister in onDestroy, or the shared manager would
        // keep calling into a finished activity.
        mAuthStateManager.registerListener(this);


        mOldpasswd = (EditText) findViewById(R.id.oldpassword);
        mNewpassword = (EditText) findViewById(R.id.newpassword);
        mConfirmPassword = (EditText) findViewById(R.id.confirmpassword);

        mLoginConfirm = (Button) findViewById(R.id.login_confirm);
        mLoginConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verifyInput()) {
                    // Sends only after every local check passes; both values are trimmed before
                    // sending.
                    AuthFunction.pwdChangeAuth(false, mOldpasswd.getText().toString().trim(), mNewpassword.getText().toString().trim());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAuthStateManager != null) {
            mAuthStateManager.unregisterListener(this);
        }
        // Dismissing here keeps the progress dialog from outliving the activity's window.
        dismissProgressDialog();
    }

    private void showProgressDialog() {
        if (mProgress == null) {
            mProgress = new VsgProgress(this, true);
        }
        mProgress.setText(R.string.modify_password);
        mProgress.setCancelable(false);
        // Skips showing while the activity is finishing, and never shows a second time if the
        // dialog is already up.
        if (!isFinishing() && !mProgress.isShowing()) {
            mProgress.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed and just closes the screen, with no confirmation.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns at the first failed check with a warning toast. The empty checks use trimmed text,
     * but the match check compares the raw texts, so a new password "abc " with confirmation "abc"
     * is reported as not matching.
     */
    private boolean verifyInput() {
        if (mOldpasswd.getText().toString().trim().isEmpty()) {
            VsgWarningToast.showImageToast(this, getString(R.string.alert_text_no_input_oldpassword));
            return false;
        } else if (mNewpassword.getText().toString().trim().isEmpty()) {
            VsgWarningToast.showImageToast(this, getString(R.string.alert_text_no_input_newpassword));
            return false;
        } else if (!mNewpassword.getText().toString().equals(mConfirmPassword.getText().toString())) {
            VsgWarningToast.showImageToast(this, getString(R.string.multifactor_input_password_not_same));
            return false;
        }
        return true;
    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState authState, String msg) {
        // Session-check notices are dropped early, before the switch, so they never touch the
        // dialog.
        if (authState == AuthStateManager.AuthState.CHECK_SESSION)
            return;
        switch (authState) {
            case MODIFY_PASSWD:
                showProgressDialog();
                break;
            case MODIFY_PASSWD_SUCCESS: {
                LogManager.writeLog(getString(R.string.change_password_success_prompt));
                Toast.makeText(this, R.string.change_password_success_prompt, Toast.LENGTH_LONG).show();
                // The saved credential for this gateway and user is updated to the new password as
                // it was sent (trimmed) so that later logins use it.
                VsgDataSource dataSource = new VsgDataSource(this);
                // The data source is opened only for this single update and closed right after.
                dataSource.open();
                dataSource.modifyPassword(VpnProfile.getVpnProfile().getGateway(),
                        UserProfile.getUserProfile().getUserName(),
                        mNewpassword.getText().toString().trim());
                dataSource.close();
                // The screen closes only after the local record has been updated.
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void authFailedCallback(int errorNum, String errorText) {
        // A zero error number is ignored entirely, so the progress dialog stays up in that case.
        if (errorNum != 0) {
            dismissProgressDialog();
            if (errorText != null) {
                LogManager.writeLog(errorText);
                CommonDialogs.showErrorDialog(errorText, this);
            } else {
                // With no server text, the message depends on the local error code: an
                // inaccessible gateway gives the "unreachable" text, and any other code gives the
                // unknown-error text with the code appended.
                if (mAuthStateManager.getAuthErrorCode() == AuthStateManager.LocalStateCode.GATEWAY_INACCESSIBLE) {
                    /* 报连接服务器失败 */
                    LogManager.writeLog(getString(R.string.error_unreachable));
                    CommonDialogs.showErrorDialog(getString(R.string.error_unreachable), this);
                } else {
                    /* 报未知系统错误 */
                    LogManager.writeLog(
                            getString(R.string.auth_unknow_error) + mAuthStateManager.getAuthErrorCode());
                    CommonDialogs.showErrorDialog(
                            getString(R.string.auth_unknow_error) + mAuthStateManager.getAuthErrorCode(),
                            this);
                }
            }
        }
    }
}
