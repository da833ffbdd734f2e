/*
 * Builds a challenge request with the begin-challenge state and its request code, and the given
 * challenge as the only parameter.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 口令质询认证。
 */
public class UsernamePasswordChallengeAuth extends AuthRequest {

    public UsernamePasswordChallengeAuth(String challenge) {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_USERNAMEPASSWORD_CHALLENGE_AUTH);
        this.setRequestCode(MSG_USERNAME_PASSWORD_CHALLENGE);
        this.setParams(new Object[]{challenge});
    }
}
