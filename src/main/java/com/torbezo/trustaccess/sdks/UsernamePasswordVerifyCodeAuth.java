/*
 * Builds a password-plus-captcha login request: it reuses the plain password state with its own
 * request code, and params run name, password, code. Constructing it already stores the name.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 用户名、密码加验证码认证；和口令认证一样把用户名记入 UserProfile。
 */
public class UsernamePasswordVerifyCodeAuth extends AuthRequest {

    public UsernamePasswordVerifyCodeAuth(String name, String pwd, String verifyCode) {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_PASSWORD_AUTH);
        this.setRequestCode(MSG_USERNAME_PASSWORD_VERIFY_CODE);
        UserProfile.getUserProfile().setUserName(name);
        this.setParams(new Object[]{name, pwd, verifyCode});
    }
}
