package com.torbezo.trustaccess.sdks.logic;

import static com.torbezo.trustaccess.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowVpnServiceBuilder;
import com.torbezo.trustaccess.stubs.StartedServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** NC tunnels of a logged-in user through the charon stand-in and the tun device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VenustechTunnelServiceTest implements AuthStateManager.AuthStateListener {
    private GatewayServer gateway;
    private volatile boolean resources;

    @Override
    public void authSuccessCallback(AuthStateManager.AuthState authState, String msg) {
        resources |= authState == AuthStateManager.AuthState.GET_INTERGRATION_XML_SUCCESS;
    }

    @Override
    public void authFailedCallback(int errorCode, String msg) {
    }

    @After
    public void close() {
        VSGService.getInstance().logout(RuntimeEnvironment.getApplication(), null);
        AuthStateManager.getStateManager().unregisterListener(this);
        StartedServices.clear();
        gateway.stop();
    }

    private static TunnelStateManager.TunnelState state(String tunnel) {
        return VpnProfile.getVpnProfile().getNcTunnelInfoByName(tunnel).getTunnelState();
    }

    @Test
    public void tunnelsComeUpWithTheirRoutesAndGoDown() throws Exception {
        gateway = GatewayServer.startDefault();
        ReflectionHelpers.setStaticField(VSGService.class, "mSignleInstance", null);
        Context app = RuntimeEnvironment.getApplication();
        VSGService vsg = VSGService.getInstance();
        vsg.initContext(app);
        AuthService.setGatewayInfo("127.0.0.1", gateway.getPort());
        AuthStateManager.getStateManager().registerListener(this);
        AuthServiceTest.login("alice", "Alice#2026");
        await(() -> resources);

        ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN
        vsg.startNCTunnel(app, null);
        await(() -> state("office") == TunnelStateManager.TunnelState.CONNECTED);
        ShadowVpnServiceBuilder.TunConfig tun = ShadowVpnServiceBuilder.current();
        assertEquals(1400, tun.mtu);
        assertEquals(List.of("10.200.0.11/32"), tun.addresses);
        assertTrue(tun.routes.containsAll(List.of("10.1.0.0/16", "172.20.0.0/14")));
        assertEquals(List.of("10.1.0.53"), tun.dnsServers);
        assertEquals(List.of("corp.example"), tun.searchDomains);
        assertEquals(TunnelStateManager.TunnelState.DISABLED, state("lab"));
        assertTrue(vsg.checkNcTunnelAvailableByIp("10.1.2.3"));
        assertFalse(vsg.checkNcTunnelAvailableByIp("10.9.0.5"));

        vsg.startNCTunnel(app, "lab");
        await(() -> state("lab") == TunnelStateManager.TunnelState.CONNECTED);
        assertTrue(vsg.checkNcTunnelAvailableByIp("10.9.0.5"));
        assertFalse(vsg.checkNcTunnelAvailableByIp("10.9.0.200"));
        assertTrue(vsg.checkNcTunnelAvailableByIp("10.1.2.3"));

        vsg.stopNCTunnel(app, "lab");
        await(() -> state("lab") == TunnelStateManager.TunnelState.DISABLED);
        assertFalse(vsg.checkNcTunnelAvailableByIp("10.9.0.5"));
        assertTrue(vsg.checkNcTunnelAvailableByIp("10.1.2.3"));

        vsg.stopNCTunnel(app, null);
        await(() -> state("office") == TunnelStateManager.TunnelState.DISABLED);
        assertFalse(vsg.checkNcTunnelAvailableByIp("10.1.2.3"));
    }
}
