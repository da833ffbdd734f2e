/*
 * Authentication request built from one of three credential sets: a PIN with application and
 * container numbers, a signing plus encryption certificate pair with their passwords, or a P12
 * certificate with its password. Every parameter is sent as a string, and every constructor first
 * calls setCertFlag to set the flag and the cert-auth state.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

public class CertAuthRequest extends AuthRequest {

    public CertAuthRequest(String pin, int applicationNum, int containerNum, boolean useEncCert, boolean isFirstLogin) {
        this.setCertFlag(isFirstLogin);
        // The useEncCert encoding runs the other way from the encrypted flags in the other
        // constructors: true is sent as "0" and false as "1".
        this.setParams(new Object[] { pin, Integer.toString(applicationNum), Integer.toString(containerNum), useEncCert ? "0" : "1" });
        this.setRequestCode(MSG_CERT_AUTH_EXTERNAL);
    }

    public CertAuthRequest(String signCert, String signCertPassword, boolean signCertEncrypted, String encCert, String encCertPassword, boolean encCertEncrypted, boolean isFirstLogin) {
        this.setCertFlag(isFirstLogin);
        this.setParams(new Object[] { signCert, signCertPassword, signCertEncrypted ? "1" : "0", encCert, encCertPassword, encCertEncrypted ? "1" : "0" });
        this.setRequestCode(MSG_CERT_AUTH_SM2);
    }

    public CertAuthRequest(String p12Cert, String p12Password, boolean p12Encrypted, boolean isFirstLogin) {
        this.setCertFlag(isFirstLogin);
        this.setParams(new Object[] { p12Cert, p12Password, p12Encrypted ? "1" : "0" });
        this.setRequestCode(MSG_CERT_AUTH_P12);
    }

    public final void setCertFlag(boolean isFirstLogin) {
        this.flag = isFirstLogin;
        this.state = AuthStateManager.AuthState.BEGIN_TO_CERT_AUTH;
    }
}
