/*
 * Handles the password change on first login. It checks three text fields, starts a
 * password-change authentication, and on AUTH_SUCCESS saves the new password to VsgDataSource
 * under the current gateway and user name. The back key and the return group both reset
 * authentication to NEED_LOGIN_AGAIN through mStateManager, which is inherited from
 * AuthBaseFragment.
 */
package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

public class FirstLoginModifyPasswordFragment extends AuthBaseFragment {
    private static final String LOG_RREFIX = "FirstLoginModifyPasswordFragment" + ":";

    private EditText mOldPasswordEdit;
    private EditText mNewPasswordEdit;
    private EditText mAckPasswordEdit;
    private Button mButton;
    private RelativeLayout mReturn;

    /**
     * Trimmed copies of the inputs, set on each button click; mNewPassword stays in the field so
     * authSuccessCallback can later write it to storage.
     */
    private String mOldPassword;
    private String mNewPassword;
    private String mAckPassword;

    public FirstLoginModifyPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBackKeyDown() {
        // Clears the state first and then sets NEED_LOGIN_AGAIN, so leaving this screen returns
        // the user to login. The return group click does the same.
        mStateManager.clearAuthState();
        mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_first_login_modify_password, container, false);

        initVariable(rootView);

        return rootView;
    }

    /**
     * Looks up views in the freshly inflated layout and attaches the click handlers; it is called
     * only from onCreateView.
     */
    private void initVariable(final View rootView) {
        mOldPasswordEdit = (EditText)rootView.findViewById(R.id.old_password_edit);
        mNewPasswordEdit = (EditText)rootView.findViewById(R.id.new_password_edit);
        mAckPasswordEdit = (EditText)rootView.findViewById(R.id.ack_password_edit);
        mButton = (Button)rootView.findViewById(R.id.ack_button);
        mButton.setOnClickListener(new BtnListener());
        mReturn = (RelativeLayout) rootView.findViewById(R.id.return_group);
        mReturn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mStateManager.clearAuthState();
                                                mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
                                            }
                                        }
        );
    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState state, String message) {
        // Only AUTH_SUCCESS has an effect; every other state is ignored.
        switch(state) {
            case AUTH_SUCCESS:
                    // Opens the data source, stores the new password under the current gateway and
                    // user name, then closes it again. The value stored is whatever the most
                    // recent button click put into mNewPassword.
                    VsgDataSource vds = new VsgDataSource(getActivity());
                    vds.open();
                    vds.modifyPassword(VpnProfile.getVpnProfile().getGateway(), UserProfile.getUserProfile().getUserName(), mNewPassword);
                    vds.close();
                break;

            default:
                break;
        }
    }

    @Override
    public void authFailedCallback(int messageid, String message) {

    }

    // Button listener
    private class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Checks run in a fixed order: old, new, then confirm. The first empty field shows a
            // toast and stops the click. Because of trim, "   " becomes "" and counts as empty.
            mOldPassword = mOldPasswordEdit.getText().toString().trim();
            if( mOldPassword.isEmpty()){
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_oldpassword));
                return;
            }
            mNewPassword = mNewPasswordEdit.getText().toString().trim();
            if( mNewPassword.isEmpty()){
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_newpassword));
                return;
            }
            mAckPassword = mAckPasswordEdit.getText().toString().trim();
            if( mAckPassword.isEmpty() ){
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_confirmassword));
                return;
            }

            // Compares the trimmed values, so "abc " and "abc" count as a match.
            if( !mNewPassword.equals(mAckPassword) ){
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.multifactor_input_password_not_same));
                return;
            }

            // Reached only when all three fields are non-empty and the new password equals the
            // confirmation; the trimmed old and new passwords are passed on.
            AuthFunction.pwdChangeAuth(true, mOldPassword, mNewPassword);

        }
    }
}
