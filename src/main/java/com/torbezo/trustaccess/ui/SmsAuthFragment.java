/*
 * Second-step login screen where the user asks for an SMS code and submits it. Both buttons call
 * AuthFunction, and the auth state callbacks then drive the screen. BEGIN_TO_SMS_COUNT_DOWN locks
 * the send button and starts a one-second Timer countdown from AuthService.getSmsTimeout().
 * AUTH_SUCCESS cancels the countdown. Timer ticks run on a background thread and post the
 * remaining seconds to mTimeoutHandler, which changes the button on the thread that created the
 * handler.
 */
package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

import java.util.Timer;
import java.util.TimerTask;

public class SmsAuthFragment extends AuthBaseFragment{
    private static final String LOG_RREFIX = "SmsAuthFragment" + ":";

    private Button mSmsButton;
    private EditText mSmsEdit;
    private Button mAuthButton;

    private String mSmsCode;

    /**
     * Seconds left. The timer thread decrements it, and each handler message gets a copy in arg1.
     */
    private long mTimeout = 0;
    /**
     * Set by handleTimeEvent; cancelled on AUTH_SUCCESS, when the count reaches zero, and in
     * onDestroy.
     */
    private Timer mTimer;

    private RelativeLayout mReturn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onBackKeyDown() {
        // Same steps as the return area: clear the auth state, then ask for a fresh login.
        mStateManager.clearAuthState();
        mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sms_auth, container, false);
        initVariable(view);
        return view;
    }

    private void initVariable(View view) {
        mSmsEdit = (EditText)view.findViewById(R.id.login_sms_edit);
        mSmsButton = (Button)view.findViewById(R.id.send_sms);
        // Two separate BtnListener instances; they hold no state, so they behave the same.
        mSmsButton.setOnClickListener(new BtnListener());
        mAuthButton = (Button)view.findViewById(R.id.login_button);
        mAuthButton.setOnClickListener(new BtnListener());

        mReturn = (RelativeLayout)view.findViewById(R.id.return_group);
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
            switch (v.getId()) {
                case R.id.login_button:
                    // Trimmed, so a code of only spaces gets the warning instead of being sent.
                    mSmsCode = mSmsEdit.getText().toString().trim();
                    if (mSmsCode.isEmpty()) {
                        VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_verification_code));
                        return;
                    }
                    AuthFunction.smsAuth(mSmsCode, false);
                    break;
                case R.id.send_sms:
                    // Only asks for the SMS; the countdown starts when BEGIN_TO_SMS_COUNT_DOWN
                    // arrives.
                    AuthFunction.sendSmsAuth(false);
                    break;
            }
        }
    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState state, String msg) {
        Log.e("TrustAccess", LOG_RREFIX + "------------>state:" + state.name());
        switch (state){
            case AUTH_SUCCESS:
                if(mTimer != null){
                    mTimer.cancel();
                    mTimer = null;
                }
                break;

            case BEGIN_TO_SMS_COUNT_DOWN:
                // Taps are ignored until message 2 makes the button clickable again; the grey-out
                // colour comes from message 1.
                mSmsButton.setClickable(false);
                mTimeout = AuthService.getSmsTimeout();
                Log.e("TrustAccess", LOG_RREFIX + "------------>timeout:" + mTimeout);
                handleTimeEvent();
                break;

            default:
                break;
        }
    }

    @Override
    public void authFailedCallback(int errorCode, String msg) {
    }

    @Override
    public void onDestroy() {
        if(mTimer != null){
            mTimer.cancel();
        }
        super.onDestroy();
    }

    private void sendMessage(int what){
        Message message = new Message();
        message.what = what;
        // Reads mTimeout when the message is built, so each tick shows the value before that
        // tick's decrement.
        message.arg1 = (int) mTimeout;
        mTimeoutHandler.sendMessage(message);
    }

    private Handler mTimeoutHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Message 1 shows the remaining seconds through the sms_timeout_text format; message 2
            // restores the resend text, colour and clicks.
            if(msg.what == 1){
                mSmsButton.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.sms_timeout_color));
                mSmsButton.setText(String.format(getString(R.string.sms_timeout_text), msg.arg1));
            } else if (msg.what == 2){
                mSmsButton.setText(R.string.resend_sms);
                mSmsButton.setClickable(true);
                mSmsButton.setTextColor(ContextCompat.getColorStateList(getActivity(), R.color.send_sms_button_text_color));
            }
        }
    };

    // Counts down once per second; when it reaches zero the send button is re-enabled.
    private void handleTimeEvent(){
        // Timer(true) runs on a daemon thread. The task holds this local reference so it can stop
        // its own timer.
        final Timer timer = mTimer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.e("test", "------------->>>" + mTimeout);
                sendMessage(1);
                // With a timeout of 3, ticks show 3, 2, 1 and 0; on the 0 tick message 2 follows
                // and the timer is cancelled.
                if (mTimeout == 0) {
                    sendMessage(2);
                    // this task's own timer: the main thread may have dropped mTimer at AUTH_SUCCESS
                    timer.cancel();
                    mTimer = null;
                }

                mTimeout --;
            }
        };
        // The first tick runs immediately, then one every 1000 ms.
        mTimer.schedule(timerTask, 0, 1000);
    }
}
