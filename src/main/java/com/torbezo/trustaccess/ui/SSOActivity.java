/*
 * Shows one resource's single sign-on credentials, taken from the launching intent's extras, and
 * lets the user change or clear them. A button press only passes the request to AuthFunction. The
 * result comes back through the AuthStateManager listener callbacks, which show a waiting dialog
 * on MODIFY_SSO or DELETE_SSO. On the matching success state they write the new values into the
 * shared VpnProfile and close the dialog. The listener registered in onCreate is removed in
 * onDestroy.
 */
package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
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
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.tools.CommonDialogs;
import com.torbezo.trustaccess.tools.NameLengthFilter;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialogWaitingBar;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

public class SSOActivity extends AppCompatBaseActivity implements View.OnClickListener, AuthStateManager.AuthStateListener{

    /**
     * Extra keys read in onCreate; SSOListActivity fills all six. Name and type are required for
     * the screen to be set up.
     */
    public static final String KEY_SSO_NAME = "sso_name";
    public static final String KEY_SSO_TYPE = "sso_type";
    public static final String KEY_SSO_USER_NAME = "sso_user_name";
    public static final String KEY_SSO_USER_PASSWORD = "sso_user_password";
    public static final String KEY_SSO_MAPID = "sso_mapid";
    public static final String KEY_SSO_MODIFIABLE = "sso_modifiable";

    /**
     * Stays null when the activity starts without extras, which is why onDestroy checks it before
     * unregistering.
     */
    private AuthStateManager mAuthStateManager = null;

    private EditText mUserNameEdit;
    private EditText mUserPassword;

    /**
     * Start as the extras' values, are overwritten in onClick with the edited text, and are read
     * back in authSuccessCallback to update the profile.
     */
    private String mSsoUserName;
    private String mSsoUserPassword;
    private String mSsoMapId;
    private boolean mIsModifiable;

    /**
     * Created lazily by showProgressDialog and set back to null when dismissed, so a later request
     * builds a fresh dialog.
     */
    private VsgDialogWaitingBar mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso);

        Bundle extras = getIntent().getExtras();
        // Without extras the layout is shown but no listener is registered and no view is wired
        // up.
        if (extras == null) {
            return;
        }
        this.mAuthStateManager = AuthStateManager.getStateManager();
        this.mAuthStateManager.registerListener(this);

        String resourceName = extras.getString(KEY_SSO_NAME);
        String resourceType = extras.getString(KEY_SSO_TYPE);
        this.mSsoUserName = extras.getString(KEY_SSO_USER_NAME, null);
        this.mSsoUserPassword = extras.getString(KEY_SSO_USER_PASSWORD, null);
        this.mSsoMapId = extras.getString(KEY_SSO_MAPID, null);
        this.mIsModifiable = extras.getBoolean(KEY_SSO_MODIFIABLE, false);

        // A missing name or type also stops setup here, after the listener is registered, so the
        // fields stay empty and the buttons have no listeners.
        if (resourceName == null || resourceType == null) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();

        // The custom title's return area finishes the activity in place of standard up navigation,
        // which is turned off below.
        ViewGroup customTitleView =
                (ViewGroup) LayoutInflater.from(SSOActivity.this).inflate(R.layout.common_actionbar_title, new LinearLayout(SSOActivity.this), false);
        RelativeLayout returnGroup = (RelativeLayout) customTitleView.findViewById(R.id.return_group);
        TextView titleTextView = (TextView) customTitleView.findViewById(R.id.common_title);
        titleTextView.setText(R.string.single_signon);
        returnGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionBar.setCustomView(customTitleView);
        // Passing DISPLAY_SHOW_CUSTOM alone replaces every other display flag, so only the custom
        // title view is drawn.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0);

        EditText resourceNameEdit = (EditText) findViewById(R.id.rc_name);
        resourceNameEdit.setText(resourceName);

        EditText resourceTypeEdit = (EditText) findViewById(R.id.rc_type);
        resourceTypeEdit.setText(resourceType);

        this.mUserNameEdit = (EditText) findViewById(R.id.sso_username);
        this.mUserNameEdit.setText(this.mSsoUserName);

        // setFilters replaces any filters from the layout, leaving NameLengthFilter with 64 as the
        // only one on the user name field.
        InputFilter usernameFilter = new NameLengthFilter(64);
        mUserNameEdit.setFilters(new InputFilter[]{usernameFilter});

        this.mUserPassword = (EditText) findViewById(R.id.sso_password);
        this.mUserPassword.setText(this.mSsoUserPassword);

        Button modifyButton = (Button) findViewById(R.id.sso_moidfy);
        Button deleteButton = (Button) findViewById(R.id.sso_delete);
        // Listeners are attached only for modifiable entries; otherwise both buttons are hidden
        // and both fields disabled, making the screen read-only.
        if (this.mIsModifiable) {
            modifyButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }
        else {
            modifyButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            this.mUserNameEdit.setEnabled(false);
            this.mUserPassword.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // The user name is checked before the password. Each empty field shows a warning and
            // returns before anything is sent. Neither value is trimmed, so a single space passes.
            case R.id.sso_moidfy:
                String username = mUserNameEdit.getText().toString();
                if (username.isEmpty()) {
                    VsgWarningToast.showImageToast(SSOActivity.this, getString(R.string.alert_text_no_input_username));
                    return;
                }
                // Stored before the password check, so a blank password still leaves the new name
                // in this field.
                mSsoUserName = username;

                String password = mUserPassword.getText().toString();
                if (password.isEmpty()) {
                    VsgWarningToast.showImageToast(SSOActivity.this, getString(R.string.alert_text_no_input_password));
                    return;
                }
                mSsoUserPassword = password;
                AuthFunction.modifySSOInfo(this.mSsoMapId, this.mSsoUserName, this.mSsoUserPassword);
                break;

            case R.id.sso_delete:
                // Delete sends only the map id; the fields and profile are cleared when
                // DELETE_SSO_SUCCESS arrives.
                AuthFunction.delSSOInfo(this.mSsoMapId);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.mAuthStateManager != null) {
            mAuthStateManager.unregisterListener(this);
        }
        // Closes a dialog still open from an unfinished request.
        dismissProgressDialog();
    }

    /**
     * Maps the state to a string resource and reuses one dialog, updating its text. Showing is
     * skipped while finishing or already visible, so repeated states only change the text.
     */
    private void showProgressDialog(AuthStateManager.AuthState state) {
        AuthAndTunnelStateIDMap idMap = new AuthAndTunnelStateIDMap();
        int id = idMap.getAuthStateID(state);
        if (mProgress == null) {
            mProgress = new VsgDialogWaitingBar(this, true);
        }
        mProgress.setText(id);
        if (!this.isFinishing() && !mProgress.isShowing()) {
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
    public void authFailedCallback(int errorCode, String msg) {
        // A zero code is ignored. Otherwise the dialog is closed and the message is shown and
        // logged. A null message is replaced by the unknown-error text followed by the manager's
        // stored error code.
        if (errorCode != 0) {
            dismissProgressDialog();
            if (msg != null) {
                CommonDialogs.showErrorDialog(msg, SSOActivity.this);
                LogManager.writeLog(msg);
            } else {
                CommonDialogs.showErrorDialog(getString(R.string.auth_unknow_error) + this.mAuthStateManager.getAuthErrorCode(), SSOActivity.this);
                LogManager.writeLog(getString(R.string.auth_unknow_error) + this.mAuthStateManager.getAuthErrorCode());
            }
        }
    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState state, String msg) {
        AuthAndTunnelStateIDMap idMap = new AuthAndTunnelStateIDMap();
        int id = idMap.getAuthStateID(state);

        // Only states whose mapped id is not -1 are logged, as that string's text.
        if (id != -1) {
            LogManager.writeLog(TrustAccessApp.getContext().getString(id));
        }

        switch(state) {
            case MODIFY_SSO:
            case DELETE_SSO:
                showProgressDialog(state);
                break;

            // Stores the values captured in onClick in the shared VpnProfile, so SSOListActivity
            // shows them when it rebuilds its list in onResume.
            case MODIFY_SSO_SUCCESS:
                VpnProfile vpnProfile = VpnProfile.getVpnProfile();
                vpnProfile.modifySSO(this.mSsoMapId, this.mSsoUserName, this.mSsoUserPassword);
                dismissProgressDialog();
                Toast.makeText(SSOActivity.this, R.string.modify_sso_success, Toast.LENGTH_SHORT).show();
                break;

            // Clearing writes empty strings, not null, to both the fields and the profile entry.
            case DELETE_SSO_SUCCESS:
                this.mUserNameEdit.setText("");
                this.mUserPassword.setText("");
                vpnProfile = VpnProfile.getVpnProfile();
                vpnProfile.modifySSO(this.mSsoMapId, "", "");
                dismissProgressDialog();
                Toast.makeText(SSOActivity.this, R.string.delete_sso_success, Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }
    }
}
