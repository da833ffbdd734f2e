/*
 * Username/password login form inside the auth flow, with an optional verification-code section.
 * Binding the views ends with a request for the verification-code status. The auth callback then
 * sets needVerifyVerifycode, redraws the form and, when a code is needed, asks for the code image,
 * which arrives as a GIF through the image states. The login button checks the fields and sends
 * either a username+password+code request or a plain username+password request, depending on
 * whether the code section is visible. A successful code check then sends the username/password
 * request using mUsername and mPassword, which only a button press fills in.
 */
package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.tools.NameLengthFilter;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class PasswordAuthFragment extends AuthBaseFragment {

    private static final String LOG_RREFIX = PasswordAuthFragment.class.getSimpleName() + ":";


    private EditText mUserNameEdit;
    private EditText mPasswordEdit;
    private LinearLayout mVerificationCodeImageGroup;
    private EditText mVerificationCodeEdit;
    private TextView mLine3;
    private ImageView mVerificationCodeImage;
    private Button mButton;
    private RelativeLayout mReturn;

    /**
     * Trimmed username from the last login press; reused when the verification-code check reports
     * success.
     */
    private String mUsername;

    private String mPassword;

    private String mVerificationCode;

    /**
     * Set by the auth callbacks; together with the global config flag it decides whether the code
     * section is shown.
     */
    private boolean needVerifyVerifycode = false;


    public PasswordAuthFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onBackKeyDown() {
        // Clearing runs first and setting second, so the state ends as NEED_LOGIN_AGAIN whatever
        // clearing leaves behind.
        mStateManager.clearAuthState();
        mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_password_auth, container, false);

        initVariable(view);

        return view;
    }

    private void initVariable(View view) {

        mUserNameEdit = (EditText) view.findViewById(R.id.login_username_edit);
        // Caps username input with a NameLengthFilter built with 64; the password field gets no
        // filter.
        NameLengthFilter nlf = new NameLengthFilter(64);
        mUserNameEdit.setFilters(new InputFilter[]{nlf});

        mPasswordEdit = (EditText) view.findViewById(R.id.login_password_edit);

        mVerificationCodeImageGroup = (LinearLayout) view.findViewById(R.id.verification_code_group);
        mVerificationCodeEdit = (EditText) view.findViewById(R.id.verification_code_edit);
        mLine3 = (TextView) view.findViewById(R.id.line3);

        mVerificationCodeImage = (ImageView) view.findViewById(R.id.verification_code_image);
        // Tapping the code image asks for a fresh image, guarded by
        // RefreshVerificationCodeListener against taps during a fetch.
        mVerificationCodeImage.setOnClickListener(new RefreshVerificationCodeListener());

        mButton = (Button) view.findViewById(R.id.login_button);
        mButton.setOnClickListener(new BtnListener());


        mReturn = (RelativeLayout) view.findViewById(R.id.return_group);
        // The return row does the same reset as the back key, sending the flow back to the login
        // stage.
        mReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStateManager.clearAuthState();
                mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
            }
        });
        // The status request is sent only after every view is bound, because its callback redraws
        // the form through these fields.
        AuthFunction.VerifycodeGetStatusAuth();
    }


    /**
     * 根据是否需要输入验证码修改登录框
     */
    private void reFreshLoginBox() {

        // The code section shows when the gateway's global config always requires a code or when
        // the server has said this login needs one.
        if (VpnProfile.getVpnProfile().getGlobalconfig().isUseVerifyCode() || (needVerifyVerifycode)) {
            mVerificationCodeImageGroup.setVisibility(View.VISIBLE);
            // Sets the field's maximum width in ems to the code length from the current status, or
            // 0 when there is no status; a status with len 4 gives setMaxEms(4).
            mVerificationCodeEdit.setMaxEms(AuthService.getVerificationCodeStatus() == null ? 0 : AuthService.getVerificationCodeStatus().len);

            mLine3.setVisibility(View.VISIBLE);
        } else {
            mVerificationCodeImageGroup.setVisibility(View.GONE);
            mLine3.setVisibility(View.GONE);
        }
    }


    @Override
    public void authSuccessCallback(AuthStateManager.AuthState authState, String msg) {
        // Handles only the verification-code stages and ignores every other state.
        switch (authState) {
            case DONT_NEED_VERIFICATION_CODE: {
                needVerifyVerifycode = false;
                //刷新登录框
                reFreshLoginBox();
            }
            break;
            case NEED_VERIFICATION_CODE: {//需要输入验证码,因此修改登录框和发送获取验证码图片的请求
                needVerifyVerifycode = true;
                //刷新登录框
                reFreshLoginBox();
                AuthFunction.VerifycodeGetImageAuth();
            }
            break;
            // The code was accepted, so the saved credentials from the last button press go out as
            // a plain username/password request.
            case VERIFICATION_CODE_AUTH_SUCCESS: {
                AuthFunction.usernamepwdAuth(mUsername, mPassword, false);
            }
            break;
            // Decodes the downloaded image bytes as a GIF; if decoding throws, the previous
            // drawable stays, but tapping is re-enabled either way so the user can ask again.
            case GET_VERIFICATION_CODE_IMAGE_SUCCESS: {
                try {
                    GifDrawable gifim = new GifDrawable(AuthService.getVerificationCodeImage());
                    mVerificationCodeImage.setImageDrawable(gifim);
                } catch (IOException e) {
                }
                mVerificationCodeImage.setClickable(true);
            }
            break;
            // Shows the bundled waiting animation and turns off tapping until the new image
            // arrives, so repeated taps cannot stack image requests.
            case BEGIN_GET_VERIFICATION_CODE_IMAGE: {
                try {
                    GifDrawable gifim = new GifDrawable(getResources(), R.mipmap.verifycode_image_waiting);
                    mVerificationCodeImage.setImageDrawable(gifim);
                } catch (IOException e) {
                }
                mVerificationCodeImage.setClickable(false);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void authFailedCallback(int errorNum, String errorText) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private class BtnListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Fields are checked in order (username, password, then code when shown), and the
            // first empty one stops the press with a warning toast.
            mUsername = mUserNameEdit.getText().toString().trim();
            if (mUsername.isEmpty()) {
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_username));
                return;
            }
            mPassword = mPasswordEdit.getText().toString().trim();
            if (mPassword.isEmpty()) {
                VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_password));
                return;
            }
            // The code section's visibility, not the flags, decides which request is sent, so the
            // request always matches what the user sees.
            if (mVerificationCodeImageGroup.getVisibility() == View.VISIBLE) {
                mVerificationCode = mVerificationCodeEdit.getText().toString().trim();
                if (mVerificationCode.isEmpty()) {
                    VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_verification_code));
                    return;
                } else {
                    AuthFunction.usernamepwdVerifycodeAuth(mUsername, mPassword, mVerificationCode, false);
                }
            } else {
                // Only this path stores the password in the shared UserProfile before sending the
                // request.
                UserProfile userProfile = UserProfile.getUserProfile();
                userProfile.setPassword(mPassword);
                AuthFunction.usernamepwdAuth(mUsername, mPassword, false);
            }


        }
    }

    private class RefreshVerificationCodeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Ignores taps while an image fetch is already in progress, in addition to the image
            // being made non-clickable.
            if (mStateManager.getAuthState() == AuthStateManager.AuthState.BEGIN_GET_VERIFICATION_CODE_IMAGE) {
                return;
            }
            AuthFunction.VerifycodeGetImageAuth();
        }
    }
}
