/*
 * Handles one step of an authentication flow driven by the inherited state manager. The fragment
 * shows the message held by the state manager when it is created, and its commit button asks
 * AuthFunction for terminal register info. When GET_REGISTERINFO_AUTH_SUCCESS arrives, it runs a
 * READ_PHONE_STATE request once. On Android 12 and later it then runs a BLUETOOTH_CONNECT request
 * once, and TrustaccessProfile flags record that each was asked. Granted or denied, the chain ends
 * in checkPermissionGotoAuth, which picks between a direct terminal-info commit and
 * TerminalInfoRegisterActivity. Back and the return row both reset the flow to NEED_LOGIN_AGAIN.
 */
package com.torbezo.trustaccess.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.util.List;

public class CommitTerminalInfoFragment extends AuthBaseFragment {
    private Button mCommitButton;
    private TextView mNoticeInfoText;
    private LinearLayout mFragmentContainer;
    private RelativeLayout mReturn;
    private String mNoticeInfo;
    private final String TAG = "CommitTerminalInfoFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message is read once, at creation; initVariable applies it only when non-null, so a
        // null message leaves the layout's own text in place.
        mNoticeInfo = mStateManager.getAuthMsg();
    }

    @Override
    protected void onBackKeyDown() {
        // These are the same two calls as the on-screen return row, so hardware back and the
        // return row leave the state manager in the same state.
        mStateManager.clearAuthState();
        mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_commit_terminal_info, container, false);
        initVariable(view);
        return view;
    }

    private void initVariable(View view){
        mCommitButton = view.findViewById(R.id.commit_button);
        mCommitButton.setOnClickListener(new BtnListener());
        mNoticeInfoText = view.findViewById(R.id.notice_info);
        if(mNoticeInfo != null){
            mNoticeInfoText.setText(mNoticeInfo);
        }
        mReturn = view.findViewById(R.id.return_group);
        mReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStateManager.clearAuthState();
                mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
            }
        });
    }

    private class BtnListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Nothing changes here; the outcome comes back later through authSuccessCallback or
            // authFailedCallback.
            AuthFunction.terminalGetRegisterInfo();
        }
    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState state, String msg) {
        // Only the register-info success state matters here; every other state is ignored.
        if(state == AuthStateManager.AuthState.GET_REGISTERINFO_AUTH_SUCCESS){
            if(TrustaccessProfile.getInstance().isReadPhoneStatePermissionChecked() == false)
            {
                // The flag is set before asking, so later successes skip the prompt and go
                // straight to checkPermissionGotoAuth.
                TrustaccessProfile.getInstance().setReadPhoneStatePermissionChecked(true);
                checkReadPhoneStatePermission();
            }
            else
            {
                checkPermissionGotoAuth();
            }

        }
    }

    private void checkPermissionGotoAuth(){
        // With an empty register-info list, the terminal info is committed directly with null and
        // false; otherwise TerminalInfoRegisterActivity is opened instead.
        if(VSGService.getInstance().getTerminalRegisterInfos().size() == 0){
            AuthFunction.commitTerminalInfoAuth(null, false);
        }else{
            startActivity(new Intent(getActivity(), TerminalInfoRegisterActivity.class));
        }
    }
    /**
     * Reached only from an accepted READ_PHONE_STATE request on API 31 or later, the first time;
     * both grant and denial continue to checkPermissionGotoAuth.
     */
    private void checkBluetoothConnectPermission(){
        PermissionAlertInfo alertInfo = new PermissionAlertInfo(getString(R.string.req_permission_bluetooth_connect_title),
                getString(R.string.req_permission_bluetooth_connect_message));

        // Request codes 1024 here and 1023 below keep the two requests apart.
        EasyPermission.build()
                .mRequestCode(1024)
                .mAlertInfo(alertInfo)
                .setAutoOpenAppDetails(true)
                .mPerms(Manifest.permission.BLUETOOTH_CONNECT)
                .mResult(new EasyPermissionResult() {
                    @Override
                    public void onPermissionsAccess(int requestCode) {
                        super.onPermissionsAccess(requestCode);
                        checkPermissionGotoAuth();
                    }

                    @Override
                    public void onPermissionsDismiss(int requestCode, @NonNull List<String> permission) {
                        super.onPermissionsDismiss(requestCode, permission);
                        checkPermissionGotoAuth();
                    }

                    // These overrides only defer to the base result handler.
                    @Override
                    public boolean onDismissAsk(int requestCode, @NonNull List<String> permission) {
                        return super.onDismissAsk(requestCode, permission);
                    }

                    @Override
                    public void openAppDetails() {
                        super.openAppDetails();
                    }
                }).requestPermission();
    }
    private void checkReadPhoneStatePermission(){
        PermissionAlertInfo alertInfo = new PermissionAlertInfo(getString(R.string.req_permission_readphonestate_title),
                getString(R.string.req_permission_readphonestate_message));

        EasyPermission.build()
                .mRequestCode(1023)
                .mAlertInfo(alertInfo)
                .setAutoOpenAppDetails(true)
                .mPerms(Manifest.permission.READ_PHONE_STATE)
                .mResult(new EasyPermissionResult() {
                    @Override
                    public void onPermissionsAccess(int requestCode) {
                        super.onPermissionsAccess(requestCode);
                        // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S), so older
                        // devices go straight on.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            if(TrustaccessProfile.getInstance().isBluetoothConnectPermissionChecked() == false)
                            {
                                TrustaccessProfile.getInstance().setBluetoothConnectPermissionChecked(true);
                                checkBluetoothConnectPermission();
                            }
                            else {
                                checkPermissionGotoAuth();
                            }
                        }
                        else {
                            checkPermissionGotoAuth();
                        }
                    }

                    @Override
                    public void onPermissionsDismiss(int requestCode, @NonNull List<String> permission) {
                        super.onPermissionsDismiss(requestCode, permission);
                        // A denial still proceeds and skips the Bluetooth step entirely.
                        checkPermissionGotoAuth();
                    }

                    @Override
                    public boolean onDismissAsk(int requestCode, @NonNull List<String> permission) {
                        return super.onDismissAsk(requestCode, permission);
                    }

                    @Override
                    public void openAppDetails() {
                        super.openAppDetails();
                    }
                }).requestPermission();
    }

    @Override
    public void authFailedCallback(int errorCode, String msg) {

    }
}
