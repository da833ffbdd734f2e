/*
 * Request that sets no parameters, sets the auth state to BEGIN_TO_AUTH and uses request code 2.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

public class AuthStartRequest extends AuthRequest {

    public AuthStartRequest() {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_AUTH);
        this.setRequestCode(2);
    }
}
