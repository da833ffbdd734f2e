/*
 * Builds a logout request carrying the begin-to-logout state and logout request code, and no
 * parameters.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 注销；AuthService 对此状态调用 native userLogout。
 */
public class UserLogoutAuth extends AuthRequest {

    public UserLogoutAuth() {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_LOGOUT);
        this.setRequestCode(MSG_USER_LOGOUT);
    }
}
