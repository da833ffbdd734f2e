/*
 * Request with no arguments that fetches resource information, as message type 3 in state
 * GET_INTERGRATION_XML.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 认证成功后获取资源信息（INTERGRATION_INFO）。
 */
public class DefaultVsgParam extends AuthRequest {

    public DefaultVsgParam() {
        this.setAuthState(AuthStateManager.AuthState.GET_INTERGRATION_XML);
        this.setRequestCode(MSG_DEFAULT_VSG_PARAM);
    }
}
