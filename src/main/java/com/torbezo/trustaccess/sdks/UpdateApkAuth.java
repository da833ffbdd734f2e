/*
 * Request with no arguments that downloads the update package, as message type 29.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 下载软件更新包（application/octet-stream）。
 */
public class UpdateApkAuth extends AuthRequest {

    public UpdateApkAuth() {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_UPDATE_GETAPK);
        this.setRequestCode(MSG_UPDATE_APK);
    }
}
