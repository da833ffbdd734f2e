/*
 * Builds the captcha-needed query with GET_VERIFICATION_CODE_STATE, not a BEGIN_ state, and with
 * no parameters.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 查询登录是否需要验证码。
 */
public class VerifyCodeStatusAuth extends AuthRequest {

    public VerifyCodeStatusAuth() {
        this.setAuthState(AuthStateManager.AuthState.GET_VERIFICATION_CODE_STATE);
        this.setRequestCode(MSG_VERIFY_CODE_STATUS);
    }
}
