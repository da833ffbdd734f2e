/*
 * Request with no arguments for the fields needed for terminal registration, as message type 20.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 获取终端注册需要填写的项（REGISTER_INFO）。
 */
public class RegisterInfoAuth extends AuthRequest {

    public RegisterInfoAuth() {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_GET_REGISTERINFO_AUTH);
        this.setRequestCode(MSG_REGISTER_INFO);
    }
}
