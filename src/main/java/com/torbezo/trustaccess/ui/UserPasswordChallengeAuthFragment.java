/*
 * Collects a challenge code on its own screen and passes it to
 * AuthFunction.usernamePasswordChallengeAuth. onCreateView inflates the layout and then
 * initVariable wires the controls, so the submit and return handlers exist only once the view is
 * built. On submit the input is trimmed, and if nothing is left a warning toast is shown and no
 * request is made. The back key and the return group both leave the screen by clearing the auth
 * state held in mStateManager and then setting NEED_LOGIN_AGAIN.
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

public class UserPasswordChallengeAuthFragment extends AuthBaseFragment {
    private EditText mChallengeEdit;
    private Button mButton;
    private RelativeLayout mReturn;
    private String mChallenge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * Does the same as the return group's click handler, so both ways out leave the state manager
     * in NEED_LOGIN_AGAIN.
     */
    @Override
    protected void onBackKeyDown() {
        mStateManager.clearAuthState();
        mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_userpassword_challenge_auth, container, false);
        initVariable(view);
        return view;
    }

    private void initVariable(View view){
        mChallengeEdit = (EditText) view.findViewById(R.id.login_challenge_edit);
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

    /**
     * Both auth callbacks are empty, so results delivered to this fragment leave the screen as it
     * is.
     */
    @Override
    public void authFailedCallback(int errorcode, String msg) {

    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState authState, String authObject) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The text is trimmed before the empty check, so input of only spaces, such as "   ",
            // shows the warning instead of sending a request.
            mChallenge = mChallengeEdit.getText().toString().trim();
            if(mChallenge.isEmpty()) {
                VsgWarningToast.showImageToast(getContext(),getString(R.string.alert_text_no_input_challenge));
                return;
            }
            AuthFunction.usernamePasswordChallengeAuth(mChallenge);
        }
    }
}
