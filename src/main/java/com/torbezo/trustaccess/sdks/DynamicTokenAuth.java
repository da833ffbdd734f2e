/*
 * Dynamic-token authentication: the token string is the only argument, sent as message type 16.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 动态令牌认证。
 */
public class DynamicTokenAuth extends AuthRequest {

    public DynamicTokenAuth(String token) {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_DYNAMICTOKEN_AUTH);
        this.setRequestCode(MSG_DYNAMIC_TOKEN);
        this.setParams(new Object[]{token});
    }
}
