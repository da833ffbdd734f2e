/*
 * Changes a single sign-on account, passing mapid, username and password in that order as message
 * type 25.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 修改单点登录账号。
 */
public class ModifySsoAuth extends AuthRequest {

    public ModifySsoAuth(String mapid, String username, String password) {
        this.setAuthState(AuthStateManager.AuthState.MODIFY_SSO);
        this.setRequestCode(MSG_MODIFY_SSO);
        this.setParams(new Object[]{mapid, username, password});
    }
}
