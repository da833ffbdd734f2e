/*
 * Request with no arguments that asks for the gateway time, as message type 27.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 获取网关时间（dateGmt）。
 */
public class DateGmtAuth extends AuthRequest {

    public DateGmtAuth() {
        this.setAuthState(AuthStateManager.AuthState.GET_DATE_GMT);
        this.setRequestCode(MSG_DATE_GMT);
    }
}
