/*
 * SMS code authentication: the code is the only argument, sent as message type 18.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 短信验证码认证。
 */
public class SmsAuth extends AuthRequest {

    public SmsAuth(String sms) {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_SMS_AUTH);
        this.setRequestCode(MSG_SMS);
        this.setParams(new Object[]{sms});
    }
}
