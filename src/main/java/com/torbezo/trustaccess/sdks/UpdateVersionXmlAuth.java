/*
 * Request with no arguments for the update version information, as message type 28.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 获取软件更新的版本信息。
 */
public class UpdateVersionXmlAuth extends AuthRequest {

    public UpdateVersionXmlAuth() {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_UPDATE_GETVERSIONXML);
        this.setRequestCode(MSG_UPDATE_VERSION_XML);
    }
}
