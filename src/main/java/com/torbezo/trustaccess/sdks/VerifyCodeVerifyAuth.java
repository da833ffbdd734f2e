/*
 * Builds the captcha check request: the begin-verification-code state, its request code, and the
 * typed code as the single parameter.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 校验用户输入的验证码。
 */
public class VerifyCodeVerifyAuth extends AuthRequest {

    public VerifyCodeVerifyAuth(String verifyCode) {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_VERIFICATION_CODE_AUTH);
        this.setRequestCode(MSG_VERIFY_CODE_VERIFY);
        this.setParams(new Object[]{verifyCode});
    }
}
