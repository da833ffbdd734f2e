package com.torbezo.trustaccess.sdks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// TrustAccessApp is not in the build yet on this branch, hence the plain Application.
@RunWith(RobolectricTestRunner.class)
public class AuthRequestDispatchTest {

    /** VSGService.authStart, then the request as AuthService takes it out of the service Intent. */
    private static BaseRequest dispatch(String type, String... keyValues) {
        Application app = RuntimeEnvironment.getApplication();
        VSGService.getInstance().initContext(app);
        Bundle b = new Bundle();
        b.putString(VSGService.Key.AUTHTYPE, type);
        b.putBoolean(VSGService.Key.ISFRISTLOGINAUTH, false);
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        VSGService.getInstance().authStart(b);
        Intent intent = shadowOf(app).getNextStartedService();
        // the extras cross a Parcel on their way to the service
        Parcel p = Parcel.obtain();
        p.writeBundle(intent.getExtras());
        p.setDataPosition(0);
        Bundle extras = p.readBundle(BaseRequest.class.getClassLoader());
        p.recycle();
        return (BaseRequest) extras.getSerializable(AuthService.KEY_VSG_PARARM);
    }

    private static void check(BaseRequest r, AuthState state, int code, boolean flag, Object... args) {
        assertEquals(state, r.state);
        assertEquals(code, ByteUtils.toInt(r.data));
        assertEquals(flag, r.flag);
        assertArrayEquals(args.length == 0 ? null : args, r.args);
    }

    @Test
    public void eachAuthTypeSendsItsStateCodeAndArguments() {
        check(dispatch(VSGService.AuthenticateType.VERIFYCODEVERIFY, VSGService.Key.VERIFYCODE, "x7k2"),
                AuthState.BEGIN_TO_VERIFICATION_CODE_AUTH, BaseRequest.MSG_VERIFY_CODE_VERIFY, false, "x7k2");
        check(dispatch(VSGService.AuthenticateType.USERNAMEPASSWORDVERIFYCODE, VSGService.Key.USERNAME, "alice",
                        VSGService.Key.PASSWORD, "pw", VSGService.Key.VERIFYCODE, "x7k2"),
                AuthState.BEGIN_TO_PASSWORD_AUTH, 11, false, "alice", "pw", "x7k2");
        check(dispatch(VSGService.AuthenticateType.USERNAMEPASSWORD, VSGService.Key.USERNAME, "bob", VSGService.Key.PASSWORD, "pw"),
                AuthState.BEGIN_TO_PASSWORD_AUTH, 10, false, "bob", "pw");
        check(dispatch(VSGService.AuthenticateType.CERTIFICATE, VSGService.CertParamKey.LOCALCERTP12CERT, "/c.p12",
                        VSGService.CertParamKey.LOCALCERTP12PASSWORD, "cpw"),
                AuthState.BEGIN_TO_CERT_AUTH, 13, false, "/c.p12", "cpw", "0");
        check(dispatch(VSGService.AuthenticateType.USERNAMEPASSWORDCHALLENGE, VSGService.Key.PASSWORDCHALLENGE, "ch"),
                AuthState.BEGIN_TO_USERNAMEPASSWORD_CHALLENGE_AUTH, 12, false, "ch");
        check(dispatch(VSGService.AuthenticateType.DYNAMICTOKEN, VSGService.Key.DYNAMICTOKEN, "123456"),
                AuthState.BEGIN_TO_DYNAMICTOKEN_AUTH, 16, false, "123456");
        check(dispatch(VSGService.AuthenticateType.SMS, VSGService.Key.SMS, "8888"),
                AuthState.BEGIN_TO_SMS_AUTH, 18, false, "8888");
        check(dispatch(VSGService.AuthenticateType.MODIFYSSO, VSGService.Key.SSOMAPID, "m1",
                        VSGService.Key.SSOUSERNAME, "u", VSGService.Key.SSOPASSWORD, "p"),
                AuthState.MODIFY_SSO, 25, false, "m1", "u", "p");
        check(dispatch(VSGService.AuthenticateType.DELETESSO, VSGService.Key.SSOMAPID, "m1"),
                AuthState.DELETE_SSO, 26, false, "m1");
        check(dispatch(VSGService.AuthenticateType.FIRSTLOGINPWDCHANGE, VSGService.Key.OLDPASSWORD, "o",
                        VSGService.Key.NEWPASSWORD, "n"),
                AuthState.BEGIN_TO_FIRSTLOGIN_MODIFYPASSWD, 22, false, "o", "n");
        check(dispatch(VSGService.AuthenticateType.VERIFYCODEGETSTATUS), AuthState.GET_VERIFICATION_CODE_STATE, 4, false);
        check(dispatch(VSGService.AuthenticateType.TERMINALGETREGISTERINFO), AuthState.BEGIN_TO_GET_REGISTERINFO_AUTH, 20, false);
        check(dispatch(VSGService.AuthenticateType.GETDATEGMT), AuthState.GET_DATE_GMT, 27, false);
        check(dispatch(VSGService.AuthenticateType.GETUPDATEVERSIONXML), AuthState.BEGIN_TO_UPDATE_GETVERSIONXML, 28, false);
        check(dispatch(VSGService.AuthenticateType.GETUPDATEAPK), AuthState.BEGIN_TO_UPDATE_GETAPK, 29, false);
        check(dispatch(VSGService.AuthenticateType.USERLOGOUT), AuthState.BEGIN_TO_LOGOUT, 24, false);
        BaseRequest terminal = dispatch(VSGService.AuthenticateType.TERMINAL);
        assertEquals(AuthState.BEGIN_TO_AUTH, terminal.state);
        assertEquals(19, ByteUtils.toInt(terminal.data));
        assertEquals(2, terminal.args.length);
    }
}
