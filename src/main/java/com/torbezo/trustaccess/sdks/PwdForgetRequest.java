package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * The single parameter is the SMS code. Flag is cleared and the request code is 37.
 */
public class PwdForgetRequest extends AuthRequest {

    public PwdForgetRequest(String smsCode) {
        this.setFlag(false);
        this.setAuthState(AuthStateManager.AuthState.VENUSTECH_BEGIN_PWDFORGET_VERIFYSMC);
        this.setParams(new Object[] { smsCode });
        this.setRequestCode(37);
    }
}
