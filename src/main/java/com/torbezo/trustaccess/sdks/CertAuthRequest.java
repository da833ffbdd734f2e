package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

public class CertAuthRequest extends AuthRequest {

    /**
     * Request code 15. The two ints are sent as decimal strings. Note the inversion here: true
     * becomes "0" and false becomes "1".
     */
    public CertAuthRequest(String result, int result1, int result2, boolean res, boolean fg) {
        this.setCertFlag(fg);
        this.setParams(new Object[] { result, Integer.toString(result1), Integer.toString(result2), res ? "0" : "1" });
        this.setRequestCode(MSG_CERT_AUTH_EXTERNAL);
    }

    /**
     * Request code 14. Here true maps to "1", the opposite of the code 15 form.
     */
    public CertAuthRequest(String result, String info, boolean res, String l, String i, boolean ic, boolean fg) {
        this.setCertFlag(fg);
        this.setParams(new Object[] { result, info, res ? "1" : "0", l, i, ic ? "1" : "0" });
        this.setRequestCode(MSG_CERT_AUTH_SM2);
    }

    public CertAuthRequest(String result, String info, boolean res, boolean fg) {
        this.setCertFlag(fg);
        this.setParams(new Object[] { result, info, res ? "1" : "0" });
        this.setRequestCode(MSG_CERT_AUTH_P12);
    }

    /**
     * The state is always forced to BEGIN_TO_CERT_AUTH, whatever the caller sets before or after.
     */
    public final void setCertFlag(boolean fg) {
        this.flag = fg;
        this.state = AuthStateManager.AuthState.BEGIN_TO_CERT_AUTH;
    }
}
