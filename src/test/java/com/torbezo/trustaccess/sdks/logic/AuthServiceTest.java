package com.torbezo.trustaccess.sdks.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.data.profile.WebResourceInfo;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.StartedServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives AuthService through the native stand-in against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthServiceTest implements AuthStateManager.AuthStateListener {
    private GatewayServer gateway;
    private final List<AuthStateManager.AuthState> states = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        gateway = GatewayServer.startDefault();
        ReflectionHelpers.setStaticField(VSGService.class, "mSignleInstance", null);
        AuthStateManager.getStateManager().registerListener(this);
        VSGService.getInstance().initContext(RuntimeEnvironment.getApplication());
        AuthService.setGatewayInfo("127.0.0.1", gateway.getPort());
        await(() -> states.contains(AuthStateManager.AuthState.CONNECTING_SERVER_SUCCESS));
    }

    @After
    public void close() {
        VSGService.getInstance().logout(RuntimeEnvironment.getApplication(), null);
        AuthStateManager.getStateManager().unregisterListener(this);
        StartedServices.clear();
        gateway.stop();
    }

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState authState, String msg) {
        states.add(authState);
    }

    @Override
    public void authFailedCallback(int errorCode, String msg) {
        errors.add(errorCode);
    }

    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            StartedServices.deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void login(String user, String password) {
        start(VSGService.AuthenticateType.USERNAMEPASSWORD, VSGService.Key.USERNAME, user, VSGService.Key.PASSWORD, password);
    }

    static void start(String type, String... keyValues) {
        Bundle b = new Bundle();
        b.putString(VSGService.Key.AUTHTYPE, type);
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        VSGService.getInstance().authStart(b);
    }

    private void awaitState(AuthStateManager.AuthState state) throws Exception {
        await(() -> states.contains(state));
    }

    @Test
    public void passwordLoginBringsTheUsersResourcesAndAWrongPasswordFails() throws Exception {
        login("alice", "not-her-password");
        await(() -> errors.contains(GatewayServer.ERR_PASSWORD));
        assertFalse(states.contains(AuthStateManager.AuthState.AUTH_SUCCESS));
        assertEquals(AuthStateManager.UserState.OFF_LINE, AuthStateManager.getStateManager().getUserState());

        login("alice", "Alice#2026");
        await(() -> states.contains(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS));
        assertTrue(states.indexOf(AuthStateManager.AuthState.AUTH_SUCCESS)
                < states.indexOf(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS));
        assertTrue(VSGService.getInstance().isUserOnLine());

        VpnProfile profile = VpnProfile.getVpnProfile();
        WebResourceInfo mail = profile.getWebResourceInfos().get(0);
        assertEquals("Mail", mail.getName());
        assertEquals("/owa/", mail.getUri());
        assertEquals("alice.mail", mail.getSsoName());
        assertEquals("MailPass#1", mail.getSsoPwd());
        assertEquals("Wiki", profile.getWebvpnResourceInfos().get(0).getName());
        assertEquals("Desktop", profile.getTcpResourceInfos().get(0).getName());
        List<String> tunnels = new ArrayList<>();
        for (NcTunnelInfo t : profile.getNcTunnelInfos()) {
            tunnels.add(t.getName());
        }
        assertEquals(List.of("office", "lab"), tunnels);
        assertEquals("10.200.0.11", profile.getVip());
        assertEquals("http://intranet.corp.example/",
                VSGService.getInstance().decodeResourceCmd(VSGService.getInstance().getNcAutoConnectResourceCmd()));

        String session = profile.getSessionId();
        assertTrue(gateway.isOnline(session));
        VSGService.getInstance().logout(RuntimeEnvironment.getApplication(), null);
        await(() -> states.get(states.size() - 1) == AuthStateManager.AuthState.NO_START);
        assertFalse(gateway.isOnline(session));
        assertFalse(VSGService.getInstance().isUserOnLine());
    }

    @Test
    public void certificateLoginNeedsTheP12Password() throws Exception {
        String p12 = new File(getClass().getResource("/certs/grace.p12").toURI()).getPath();
        Bundle b = new Bundle();
        b.putString(VSGService.Key.AUTHTYPE, VSGService.AuthenticateType.CERTIFICATE);
        b.putString(VSGService.CertParamKey.LOCALCERTP12CERT, p12);
        b.putString(VSGService.CertParamKey.LOCALCERTP12PASSWORD, "wrong");
        b.putBoolean(VSGService.CertParamKey.LOCALCERTP12ENCRYPTED, true);
        VSGService.getInstance().authStart(b);
        await(() -> !errors.isEmpty());
        assertFalse(states.contains(AuthStateManager.AuthState.AUTH_SUCCESS));

        b.putString(VSGService.CertParamKey.LOCALCERTP12PASSWORD, "Grace#p12");
        VSGService.getInstance().authStart(b);
        awaitState(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS);
        assertEquals("grace", UserProfile.getUserProfile().getUserName());
        assertEquals("lab", VpnProfile.getVpnProfile().getNcTunnelInfos().get(0).getName());
    }

    @Test
    public void captchaAndSmsStepsTakeTheCodesTheGatewayIssued() throws Exception {
        login("bob", "Bob#2026");
        awaitState(AuthStateManager.AuthState.NEED_GET_VERIFICATION_CODE_STATE);
        start(VSGService.AuthenticateType.VERIFYCODEGETSTATUS);
        awaitState(AuthStateManager.AuthState.NEED_VERIFICATION_CODE);
        start(VSGService.AuthenticateType.VERIFYCODEGETIMAGE);
        awaitState(AuthStateManager.AuthState.GET_VERIFICATION_CODE_IMAGE_SUCCESS);
        assertEquals("GIF8", new String(AuthService.getVerificationCodeImage(), 0, 4));

        start(VSGService.AuthenticateType.USERNAMEPASSWORDVERIFYCODE, VSGService.Key.USERNAME, "bob",
                VSGService.Key.PASSWORD, "Bob#2026", VSGService.Key.VERIFYCODE, gateway.lastCode("captcha", "bob"));
        awaitState(AuthStateManager.AuthState.NEED_SMS_AUTH);
        start(VSGService.AuthenticateType.SENDSMS);
        awaitState(AuthStateManager.AuthState.BEGIN_TO_SMS_COUNT_DOWN);
        assertEquals("138****0002", AuthService.getSendtoPhoneNumber());
        assertEquals(60, AuthService.getmSmsTimeout());

        String sms = gateway.lastCode("sms", "bob");
        start(VSGService.AuthenticateType.SMS, VSGService.Key.SMS, sms.equals("000000") ? "111111" : "000000");
        await(() -> errors.contains(GatewayServer.ERR_CODE));
        start(VSGService.AuthenticateType.SMS, VSGService.Key.SMS, sms);
        awaitState(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS);
        assertEquals("Mail", VpnProfile.getVpnProfile().getWebResourceInfos().get(0).getName());
    }

    private void step(AuthStateManager.AuthState expected, String type, String... keyValues) throws Exception {
        states.clear();
        start(type, keyValues);
        awaitState(expected);
    }

    @Test
    public void challengeTokenPasswordChangeAndTerminalStepsLeadToTheResources() throws Exception {
        AuthService.setHardId("hw-test-1");
        login("carol", "Carol#2026");
        awaitState(AuthStateManager.AuthState.NEED_USERNAMEPASSWORD_CHALLENGE_AUTH);
        step(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS, VSGService.AuthenticateType.USERNAMEPASSWORDCHALLENGE,
                VSGService.Key.PASSWORDCHALLENGE, "blue lake");

        step(AuthStateManager.AuthState.NEED_DYNAMIC_TOKEN, VSGService.AuthenticateType.USERNAMEPASSWORD,
                VSGService.Key.USERNAME, "dave", VSGService.Key.PASSWORD, "Dave#2026");
        step(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS, VSGService.AuthenticateType.DYNAMICTOKEN,
                VSGService.Key.DYNAMICTOKEN, gateway.lastCode("token", "dave"));

        step(AuthStateManager.AuthState.NEED_MODIFY_PASSWORD, VSGService.AuthenticateType.USERNAMEPASSWORD,
                VSGService.Key.USERNAME, "erin", VSGService.Key.PASSWORD, "Erin#2026");
        step(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS, VSGService.AuthenticateType.FIRSTLOGINPWDCHANGE,
                VSGService.Key.OLDPASSWORD, "Erin#2026", VSGService.Key.NEWPASSWORD, "Erin#2027");
        assertEquals("Erin#2027", gateway.passwordOf("erin"));

        step(AuthStateManager.AuthState.NEED_TERMINAL_AUTH, VSGService.AuthenticateType.USERNAMEPASSWORD,
                VSGService.Key.USERNAME, "frank", VSGService.Key.PASSWORD, "Frank#2026");
        step(AuthStateManager.AuthState.NEED_COMMIT_TERMINAL_INFO, VSGService.AuthenticateType.TERMINAL);
        step(AuthStateManager.AuthState.GET_REGISTERINFO_AUTH_SUCCESS, VSGService.AuthenticateType.TERMINALGETREGISTERINFO);
        assertEquals("owner", VSGService.getInstance().getTerminalRegisterInfos().get(0).getName());
        step(AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS, VSGService.AuthenticateType.TERMINALCOLLECTINFO,
                VSGService.Key.TERMINALCOLLECTINFO, "owner=frank");
        assertEquals("office", VpnProfile.getVpnProfile().getNcTunnelInfos().get(0).getName());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        step(AuthStateManager.AuthState.GET_VERIFICATION_CODE_IMAGE_SUCCESS, VSGService.AuthenticateType.PWDFORGETGETVERIFYCODEIMGAUTH);
        step(AuthStateManager.AuthState.BEGIN_TO_SMS_COUNT_DOWN, VSGService.AuthenticateType.PWDFORGETSENDSMCAUTH,
                VSGService.Key.USERNAME, "bob", VSGService.Key.VERIFYCODE, gateway.lastCode("captcha", "-"));
        step(AuthStateManager.AuthState.VENUSTECH_PWDFORGET_VERIFYSMC_SUCCESS, VSGService.AuthenticateType.PWDFORGETVERIFYSMCAUTH,
                VSGService.Key.SMS, gateway.lastCode("sms", "bob"));
        step(AuthStateManager.AuthState.VENUSTECH_PWDFORGET_RESET_SUCCESS, VSGService.AuthenticateType.PWDFORGETRESETAUTH,
                VSGService.Key.PASSWORD, "Bob#2027");
        step(AuthStateManager.AuthState.NEED_GET_VERIFICATION_CODE_STATE, VSGService.AuthenticateType.USERNAMEPASSWORD,
                VSGService.Key.USERNAME, "bob", VSGService.Key.PASSWORD, "Bob#2027");
    }
}
