/*
 * A three-step password reset screen: verify the user with an image code and an SMS code, set a
 * new password, then show success. Steps are switched by toggling the visibility of three view
 * groups and the backgrounds of three tab labels. Button clicks validate input locally and then
 * call AuthFunction. Results arrive through the AuthStateManager listener callbacks, which advance
 * the step, show a progress dialog, refresh the code image or start the SMS countdown. The
 * countdown's sendSmsAlready flag decides whether the SMS code may be submitted.
 */
package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.tools.NameLengthFilter;
import com.torbezo.trustaccess.tools.PublicFun;
import com.torbezo.trustaccess.ui.countdown.CountDownHelper;
import com.torbezo.trustaccess.ui.vsgcustom.VsgProgress;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class PwdForgetActivity extends AppCompatBaseActivity implements AuthStateManager.AuthStateListener{
    private final String TAG = "PwdForgetActivity";

    /**
     * Non-null only while a progress dialog is on screen; hideProgressDialog dismisses it and sets
     * it back to null.
     */
    private VsgProgress mProgressDialog;

    /**
     * Set as a side effect of the check methods; verifycodeSms is filled by checkVerifyCodeSms
     * just before the next-step handler sends it.
     */
    private String userName;
    private String verifycode;
    private String verifycodeSms;
    /**
     * True while the matching password field is masked; each eye tap flips it.
     */
    private boolean mNewPasswordEyeHide = true;
    private boolean mConfirmPasswordEyeHide = true;
    /**
     * True from the first countdown tick until the countdown finishes, so the SMS code can only be
     * submitted while the countdown runs.
     */
    private boolean sendSmsAlready = false;
    /**
     * Null whenever no countdown is running; stopCountDown resets it.
     */
    private CountDownHelper mAuthCountDownHelper;

    private TextView userCheckTv;
    private TextView setNewPwdTv;
    private TextView setPwdSuccessTv;
    private LinearLayout userCheckGroup;
    private LinearLayout setNewpwdGroup;
    private LinearLayout setNewpwdSuccessGroup;

    private TextView showInfoTv;

    private EditText userCheckUsernameET;
    private EditText userCheckVerifycodeET;
    private ImageView mVerificationCodeImage;
    private EditText userCheckVerifycodeSmcET;
    private Button userCheckGetSmcBT;
    private Button userCheckNextBT;

    private EditText setPwdNewPwdET;
    private EditText setPwdConfirmET;
    private ImageView mNewPasswordEye;
    private ImageView mConfirmPasswordEye;
    private Button setPwdNextBT;
    private Button setPwdSuccessBT;

    private String newPwd;
    private String confirmPwd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwdforget);

        ActionBar actionBar = getSupportActionBar();
        // A throwaway LinearLayout parent with attachToRoot false lets the XML layout params be
        // resolved without attaching the view anywhere.
        ViewGroup customActionBar = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.common_actionbar_title,
                new LinearLayout(this), false);

        RelativeLayout returnItem = customActionBar.findViewById(R.id.return_group);
        TextView titleTv = customActionBar.findViewById(R.id.common_title);
        titleTv.setText(R.string.forget_reset);
        returnItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionBar.setCustomView(customActionBar);
        // Replaces all display flags with the custom view alone, so the default title is not
        // drawn.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setElevation(0.f);

        // Registered before the first code-image request below so that request's result is
        // delivered to this screen.
        AuthStateManager.getStateManager().registerListener(this);
        initData();

        // The image comes back as GET_VERIFICATION_CODE_IMAGE_SUCCESS in authSuccessCallback.
        AuthFunction.forgetPwdGetVerifyCodeImgAuth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops callbacks and countdown ticks from touching the views of a destroyed activity.
        AuthStateManager.getStateManager().unregisterListener(this);
        stopCountDown();
    }

    private void initData() {
        userCheckTv = findViewById(R.id.userVerifyTv);
        // Only the first tab reacts to taps, returning to step one; the later tabs are reached
        // only through success callbacks.
        userCheckTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userCheckGroup.setVisibility(View.VISIBLE);
                setNewpwdGroup.setVisibility(View.GONE);
                setNewpwdSuccessGroup.setVisibility(View.GONE);
                userCheckTv.setBackgroundResource(R.drawable.forgetpwd_verifyuser_checked);
                setNewPwdTv.setBackgroundResource(R.drawable.forgetpwd_set_newpwd_unchecked);
                setPwdSuccessTv.setBackgroundResource(R.drawable.forgetpwd_set_newpwd_success_unchecked);
            }
        });
        setNewPwdTv = findViewById(R.id.setNewPwdTv);
        setPwdSuccessTv = findViewById(R.id.setPwdSuccessTv);

        userCheckGroup = findViewById(R.id.user_check_group);
        setNewpwdGroup = findViewById(R.id.set_newpwd_group);
        setNewpwdSuccessGroup = findViewById(R.id.set_newpwd_success_group);

        showInfoTv = findViewById(R.id.showinfo);

        userCheckUsernameET = findViewById(R.id.usernameET);
        // The filter built with 20 limits what can be typed into the username field.
        NameLengthFilter nameLengthFilter = new NameLengthFilter(20);
        userCheckUsernameET.setFilters(new InputFilter[]{nameLengthFilter});
        userCheckVerifycodeET = findViewById(R.id.verifycodeET);
        mVerificationCodeImage = findViewById(R.id.verification_code_image);
        // Tapping the image requests a fresh one.
        mVerificationCodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuthFunction.forgetPwdGetVerifyCodeImgAuth();
            }
        });

        userCheckVerifycodeSmcET = findViewById(R.id.verifycodeSmcET);
        userCheckGetSmcBT = findViewById(R.id.get_sms_button);
        userCheckGetSmcBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the username and image code only after both pass their checks.
                if(checkWhenClickGetVerifyCodeSms()){
                    AuthFunction.forgetPwdSendSmsAuth(userCheckUsernameET.getText().toString(),userCheckVerifycodeET.getText().toString());
                }
            }
        });
        userCheckNextBT = findViewById(R.id.verifyuser_next_button);
        userCheckNextBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkWhenClickuserCheckNextBT stores verifycodeSms, so it is current when passed
                // here.
                if(checkWhenClickuserCheckNextBT()) {
                    AuthFunction.forgetPwdVerifySmsAuth(verifycodeSms);
                }
            }
        });

        setPwdNewPwdET = findViewById(R.id.newpassword);
        setPwdConfirmET = findViewById(R.id.confirmpassword);
        mNewPasswordEye = findViewById(R.id.new_password_eye);
        mNewPasswordEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // HideReturnsTransformationMethod shows plain text; PasswordTransformationMethod
                // masks it.
                if (mNewPasswordEyeHide) {
                    mNewPasswordEye.setImageResource(R.mipmap.eye_show);
                    setPwdNewPwdET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mNewPasswordEyeHide = false;
                } else {
                    mNewPasswordEye.setImageResource(R.mipmap.eye_close);
                    setPwdNewPwdET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mNewPasswordEyeHide = true;
                }

                // Puts the cursor back at the end of the text after the transformation is swapped.
                int index = setPwdNewPwdET.getText().toString().length();
                setPwdNewPwdET.setSelection(index);
            }
        });
        mConfirmPasswordEye = findViewById(R.id.confirm_password_eye);
        mConfirmPasswordEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mConfirmPasswordEyeHide) {
                    mConfirmPasswordEye.setImageResource(R.mipmap.eye_show);
                    setPwdConfirmET.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mConfirmPasswordEyeHide = false;
                } else {
                    mConfirmPasswordEye.setImageResource(R.mipmap.eye_close);
                    setPwdConfirmET.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mConfirmPasswordEyeHide = true;
                }

                int index = setPwdConfirmET.getText().toString().length();
                setPwdConfirmET.setSelection(index);
            }
        });
        setPwdNextBT = findViewById(R.id.set_newpwd_next_button);
        setPwdNextBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkWhenClickSetPwdNextBT()) {
                    // The field text is sent directly; the check above has already confirmed it
                    // equals the confirmation field.
                    AuthFunction.forgetPwdResetAuth(setPwdNewPwdET.getText().toString());
                }
            }
        });

        setPwdSuccessBT = findViewById(R.id.set_newpwd_success_button);
        setPwdSuccessBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private boolean checkWhenClickuserCheckNextBT(){
        // Clears any earlier error or info message before checking again.
        showInfoTv.setVisibility(View.GONE);
        if(!checkVerifyCodeSms()){
            return false;
        }
        return true;
    }

    private boolean checkWhenClickGetVerifyCodeSms(){
        showInfoTv.setVisibility(View.GONE);
        // The username is checked before the image code; the first failure shows a toast and
        // stops.
        if(!checkUserName()){
            return false;
        }
        if(!checkVerifyCode()){
            return false;
        }
        return true;
    }

    private boolean checkUserName(){
        // Not trimmed, so leading or trailing spaces reach PublicFun.isValidName.
        userName = userCheckUsernameET.getText().toString();
        if (userName.isEmpty()) {
            VsgWarningToast.showImageToast(this, getString(R.string.alert_text_no_input_username));
            return false;
        }

        if (!PublicFun.isValidName(userName)) {
            VsgWarningToast.showImageToast(this, getString(R.string.username_limit));
            return false;
        }

        return true;
    }

    private boolean checkVerifyCode(){
        // Trimmed, so input of only spaces counts as empty.
        verifycode = userCheckVerifycodeET.getText().toString().trim();
        if(verifycode.isEmpty()) {
            VsgWarningToast.showImageToast(this, getString(R.string.alert_text_no_input_verification_code));
            return false;
        }

        return true;
    }

    private boolean checkVerifyCodeSms(){
        // Checked before the field, so once the countdown has ended, or before any SMS was sent,
        // the step is refused whatever was typed.
        if(!sendSmsAlready){
            VsgWarningToast.showImageToast(this, getString(R.string.forgetpwd_smscode_exceed_time));
            return false;
        }

        verifycodeSms = userCheckVerifycodeSmcET.getText().toString().trim();
        if(verifycodeSms.isEmpty()) {
            VsgWarningToast.showImageToast(this, getString(R.string.forgetpwd_alert_input_verifycode_smc));
            return false;
        }

        return true;
    }

    private boolean checkWhenClickSetPwdNextBT(){
        showInfoTv.setVisibility(View.GONE);

        // Checks run in order: new empty, confirm empty, new format, confirm format, then
        // equality. For example "abc" and "abd" that both pass the format check fail only at the
        // equality step.
        newPwd = setPwdNewPwdET.getText().toString();
        if(newPwd.isEmpty()) {
            VsgWarningToast.showImageToast(this,getString(R.string.alert_text_no_input_newpassword));
            return false;
        }

        confirmPwd = setPwdConfirmET.getText().toString();
        if(confirmPwd.isEmpty()) {
            VsgWarningToast.showImageToast(this, getString(R.string.alert_text_no_input_confirmassword));
            return false;
        }

        if (!PublicFun.isValidPassword(newPwd)) {
            VsgWarningToast.showImageToast(this, String.format("%s%s", getString(R.string.new_password),
                    getString(R.string.password_format_invalid)));
            return false;
        }

        if (!PublicFun.isValidPassword(confirmPwd)) {
            VsgWarningToast.showImageToast(this, String.format("%s%s",getString(R.string.confirm_password),
                    getString(R.string.password_format_invalid)));
            return false;
        }

        if (!newPwd.equals(confirmPwd)) {
            VsgWarningToast.showImageToast(this, getString(R.string.multifactor_input_password_not_same));
            return false;
        }

        return true;
    }

    private void stopCountDown() {
        if(mAuthCountDownHelper != null) {
            // Setting the field to null lets initCountDown and onFinished tell that no countdown
            // is running.
            mAuthCountDownHelper.stop();
            mAuthCountDownHelper = null;
        }
    }
    private void initCountDown() {
        if(mAuthCountDownHelper != null) {
            mAuthCountDownHelper.stop();
        }
        // getSmsTimeout is taken as seconds and turned to milliseconds, ticking once a second; a
        // timeout of 60 gives a 60000 ms run. Any running countdown is stopped first so two never
        // update the button at once.
        mAuthCountDownHelper = new CountDownHelper(AuthService.getSmsTimeout() * 1000L, 1000L);
        mAuthCountDownHelper.setCountDownCallBack(new CountDownHelper.CountDownCallBack() {
            @Override
            public void onTick(long millisUntilFinished,int second) {
                // Every tick re-enables the SMS field, keeps the button unclickable and shows the
                // seconds left through the format string.
                sendSmsAlready = true;
                userCheckVerifycodeSmcET.setEnabled(true);
                userCheckGetSmcBT.setTextColor(ContextCompat.getColorStateList(PwdForgetActivity.this,
                        R.color.sms_timeout_color));
                userCheckGetSmcBT.setText(String.format(getString(R.string.sms_timeout_text),second));
                userCheckGetSmcBT.setClickable(false);
            }

            @Override
            public void onFinished() {
                Log.i(TAG,"count down finished");
                // Turns off SMS submission and the SMS field and makes the button clickable again
                // for a resend.
                sendSmsAlready = false;
                userCheckVerifycodeSmcET.setEnabled(false);

                userCheckGetSmcBT.setText(R.string.forgetpwd_get_verifycode_smc);
                userCheckGetSmcBT.setClickable(true);
                userCheckGetSmcBT.setTextColor(ContextCompat.getColorStateList(PwdForgetActivity.this,
                        R.color.send_sms_button_text_color));

                stopCountDown();
            }
        });
        mAuthCountDownHelper.start();
    }

    private void showConnectDialog(AuthStateManager.AuthState state) {
        // The state is mapped to a string resource id for the dialog text.
        AuthAndTunnelStateIDMap idMap = new AuthAndTunnelStateIDMap();
        int stateStringID = idMap.getAuthStateID(state);

        // An open dialog only has its text changed; otherwise a new non-cancelable one is created
        // and shown.
        if(mProgressDialog != null){
            mProgressDialog.setText(stateStringID);
        }else {
            hideProgressDialog();

            mProgressDialog = new VsgProgress(this,true);
            mProgressDialog.setText(stateStringID);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private boolean reportAuthError(int err, String msg) {
        // Zero means no error, so nothing is shown and false is returned.
        if (err == 0) {
            return false;
        }
        // network unreachable
        if(err == AuthStateManager.LocalStateCode.GATEWAY_INACCESSIBLE) {
            showInfoTv.setText(R.string.error_unreachable);
        // SSL connection error
        } else if(err == AuthStateManager.LocalStateCode.CONNECT_SSL_ERROR) {
            showInfoTv.setText(R.string.error_connect_ssl);
        } else if(msg != null) {
            showInfoTv.setText(msg);
        } else {
            showInfoTv.setText(R.string.error_generic);
        }

        showInfoTv.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState newState, String msg) {
        Log.i("TrustAccess","-------->"+newState.name());
        // Each callback first removes the dialog and info text, so the three begin states below
        // always get a newly created dialog.
        hideProgressDialog();
        showInfoTv.setVisibility(View.GONE);
        switch (newState) {
            case VENUSTECH_BEGIN_PWDFORGET_SENDSMC: case VENUSTECH_BEGIN_PWDFORGET_RESET: case VENUSTECH_BEGIN_PWDFORGET_VERIFYSMC:
            {
                showConnectDialog(newState);
            }
            break;

            // SMS code accepted, so the screen moves to step two.
            case VENUSTECH_PWDFORGET_VERIFYSMC_SUCCESS:
            {
                userCheckTv.setBackgroundResource(R.drawable.forgetpwd_verifyuser_unchecked);
                setNewPwdTv.setBackgroundResource(R.drawable.forgetpwd_set_newpwd_checked);

                userCheckGroup.setVisibility(View.GONE);
                setNewpwdGroup.setVisibility(View.VISIBLE);
                setNewpwdSuccessGroup.setVisibility(View.GONE);
            }
            break;

            // Password reset succeeded, so the screen moves to step three with a success message.
            case VENUSTECH_PWDFORGET_RESET_SUCCESS:
            {
                showInfoTv.setText(R.string.forgetpwd_sms_reset_success);
                showInfoTv.setVisibility(View.VISIBLE);

                setNewPwdTv.setBackgroundResource(R.drawable.forgetpwd_set_newpwd_unchecked);
                setPwdSuccessTv.setBackgroundResource(R.drawable.forgetpwd_set_newpwd_success_checked);

                userCheckGroup.setVisibility(View.GONE);
                setNewpwdGroup.setVisibility(View.GONE);
                setNewpwdSuccessGroup.setVisibility(View.VISIBLE);
            }
            break;

            case GET_VERIFICATION_CODE_IMAGE_SUCCESS:
            {
                // show the verification code image as a GIF
                try {
                    // On IOException the previous image stays; the view is made clickable either
                    // way so the user can tap to retry.
                    GifDrawable gifDrawable = new GifDrawable(AuthService.getVerificationCodeImage());
                    mVerificationCodeImage.setImageDrawable(gifDrawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mVerificationCodeImage.setClickable(true);
            }
            break;

            case NEED_GET_VERIFICATION_CODE_STATE:
            {
                // The image is requested again.
                AuthFunction.forgetPwdGetVerifyCodeImgAuth();
            }
            break;

            case BEGIN_TO_SMS_COUNT_DOWN:
            {
                // Shows the phone number in brackets, then starts the countdown that enables SMS
                // submission.
                showInfoTv.setText(getString(R.string.forgetpwd_sms_send_already)+ "[" + AuthService.getSendtoPhoneNumber() + "]");
                showInfoTv.setVisibility(View.VISIBLE);
                initCountDown();
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void authFailedCallback(int code, String msg) {
        // The error code is logged in hex.
        Log.i("TrustAccess","-------->errcode:"+Integer.toHexString(code) + ",errmsg:"+msg);
        hideProgressDialog();
        reportAuthError(code, msg);
    }
}
