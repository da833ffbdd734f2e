/*
 * Deletes a single sign-on account; mapid is the only argument, sent as message type 26.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 删除单点登录账号。
 */
public class DeleteSsoAuth extends AuthRequest {

    public DeleteSsoAuth(String mapid) {
        this.setAuthState(AuthStateManager.AuthState.DELETE_SSO);
        this.setRequestCode(MSG_DELETE_SSO);
        this.setParams(new Object[]{mapid});
    }
}
