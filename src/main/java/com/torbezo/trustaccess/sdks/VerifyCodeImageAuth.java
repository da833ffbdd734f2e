/*
 * Builds the request for the captcha image: the begin-get-image state and its request code, with
 * no parameters.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 获取验证码图片（image/gif）。
 */
public class VerifyCodeImageAuth extends AuthRequest {

    public VerifyCodeImageAuth() {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_GET_VERIFICATION_CODE_IMAGE);
        this.setRequestCode(MSG_VERIFY_CODE_IMAGE);
    }
}
