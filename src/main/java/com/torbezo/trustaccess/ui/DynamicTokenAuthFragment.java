/*
 * Screen for entering a dynamic token: a non-empty trimmed token is passed to
 * AuthFunction.dynamicTokenAuth, while the back key and the return control both clear the auth
 * state and then set NEED_LOGIN_AGAIN.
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
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

public class DynamicTokenAuthFragment extends AuthBaseFragment {
    private static final String LOG_RREFIX = DynamicTokenAuthFragment.class.getSimpleName() + ":";
    private EditText mTokenEdit;
    private Button mButton;
    private RelativeLayout mReturn;
    private String mToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBackKeyDown() {
        // Clearing before setting drops what this auth step held, so the state machine restarts at
        // login; the return control repeats the same two calls.
        mStateManager.clearAuthState();
        mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dynamic_token_auth, container, false);
        initVariable(view);

        return view;
    }

    private void initVariable(View view) {
        mTokenEdit = (EditText)view.findViewById(R.id.login_token_edit);
        mButton = (Button)view.findViewById(R.id.login_button);
        mButton.setOnClickListener(new BtnListener());
        mReturn = (RelativeLayout)view.findViewById(R.id.return_group);
        mReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStateManager.clearAuthState();
                mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
            }
        });
    }

    private class BtnListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Surrounding spaces are trimmed, so a token of only spaces counts as empty and shows
            // the warning instead of being sent.
            mToken = mTokenEdit.getText().toString().trim();
            if(mToken.isEmpty()){
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_dynamic_token));
                return;
            }

            // The outcome is not handled in this fragment, whose two auth callbacks are empty.
            AuthFunction.dynamicTokenAuth(mToken, false);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState state, String msg) {
    }

    @Override
    public void authFailedCallback(int code, String msg) {
    }
}
