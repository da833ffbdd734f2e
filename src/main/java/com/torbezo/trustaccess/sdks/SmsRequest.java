/*
 * Request that sets no parameters, marks the state as starting an SMS send and uses code 17.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

public class SmsRequest extends AuthRequest {

    public SmsRequest() {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_SEND_SMS_REQUEST);
        this.setRequestCode(17);
    }
}
