package com.torbezo.trustaccess.sdks.logic;

import static com.torbezo.trustaccess.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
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

import java.util.ArrayList;
import java.util.List;

/** Drives AuthService through the native stand-in against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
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

}
