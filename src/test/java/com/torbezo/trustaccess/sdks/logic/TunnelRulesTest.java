/*
 * Tests two things the tunnels rely on: the routes a VenustechTunnelService.RouteCache writes into
 * a VpnService.Builder, read back from the builder shadow after establish, and the notices
 * TunnelStateManager sends to a registered listener. The class is itself the listener and collects
 * each success or failure as "name state" in heard.
 */
package com.torbezo.trustaccess.sdks.logic;

import static org.junit.Assert.assertEquals;

import android.net.VpnService;

import com.torbezo.trustaccess.sdks.IpRange;
import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager.TunnelErrorState;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager.TunnelState;
import com.torbezo.trustaccess.sdks.tools.Utils;
import com.torbezo.trustaccess.stubs.ShadowVpnServiceBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** What the NC tunnels rest on: the routes BuilderAdapter's cache gives the builder, and tunnel state notices. */
@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest implements TunnelStateManager.TunnelStateListener {
    /**
     * Synchronized because the test thread polls it while notices may be added from another
     * thread.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    private static IpRange cidr(String addr, int prefix) throws Exception {
        return new IpRange(Utils.parseInetAddress(addr), prefix);
    }

    private static List<String> establish(VenustechTunnelService service, VenustechTunnelService.RouteCache cache) throws Exception {
        // Builder is an inner class of VpnService, so it is made on the service instance; a null
        // prepare result lets establish go ahead as if consent were given.
        VpnService.Builder builder = service.new Builder();
        cache.configureBuilder(builder);
        ShadowVpnService.setPrepareResult(null);
        builder.establish();
        return ShadowVpnServiceBuilder.current().routes;
    }

    @Test
    public void routesMergeLoseExclusionsLoopbackAndTheGatewayAndPolicyRoutesSplitTheDefault() throws Exception {
        VenustechTunnelService service = Robolectric.buildService(VenustechTunnelService.class).get();
        VenustechTunnelService.RouteCache cache = service.new RouteCache();
        cache.mtu = 1400;
        cache.addresses.add(cidr("10.200.0.11", 32));
        cache.ipv4Routes.addAll(Arrays.asList(cidr("10.2.0.0", 16), cidr("10.3.0.0", 16), cidr("127.0.0.0", 8),
                new IpRange("10.9.0.0", "10.9.0.255")));
        cache.ipv4ExcludedRoutes.add(new IpRange("10.9.0.128", "10.9.0.255"));
        cache.gateway = "10.9.0.127";
        assertEquals(Arrays.asList("10.2.0.0/15", "10.9.0.0/26", "10.9.0.64/27", "10.9.0.96/28", "10.9.0.112/29",
                "10.9.0.120/30", "10.9.0.124/31", "10.9.0.126/32"), establish(service, cache));

        VenustechTunnelService.RouteCache policy = service.new RouteCache();
        policy.mtu = 1400;
        policy.addresses.add(cidr("10.200.0.11", 32));
        // With policy access restriction on and no routes given, the default route is split into
        // two halves for IPv4 and for IPv6; IPv6 prints in Java's uncompressed form.
        policy.usePolicyAccessRestrict = true;
        assertEquals(Arrays.asList("0.0.0.0/1", "128.0.0.0/1", "0:0:0:0:0:0:0:0/1", "8000:0:0:0:0:0:0:0/1"), establish(service, policy));
    }

    @Override
    public void tunnelSuccessCallback(String tunnelName, TunnelState ts) {
        heard.add(tunnelName + " " + ts);
    }

    @Override
    public void tunnelFailedCallback(String tunnelName, TunnelErrorState ts) {
        heard.add(tunnelName + " " + ts);
    }

    @Override
    public void autoStartTunnelsFinishCallback() {
    }

    @Test
    public void stateChangesAreToldOnceInOrderAndATunnelWithoutNameIsPassedOver() throws Exception {
        VpnProfile profile = VpnProfile.getVpnProfile();
        profile.clearData();
        profile.addNcTunnelInfo(new NcTunnelInfo()); // the IKE holder a profile may keep without a name
        NcTunnelInfo office = new NcTunnelInfo();
        office.setName("office");
        profile.addNcTunnelInfo(office);
        TunnelStateManager states = TunnelStateManager.getStateManager();
        states.registerListener(this);
        try {
            states.setTunnelState("office", TunnelState.CONNECTING, true);
            // The repeated CONNECTING must not bring a second notice and the CONNECTED change
            // passed with false must bring none, so exactly three notices are expected.
            states.setTunnelState("office", TunnelState.CONNECTING, true);
            states.setTunnelErrorState("office", TunnelErrorState.AUTH_FAILED, true);
            states.setTunnelState("office", TunnelState.CONNECTED, false);
            // Only office is reported here; the tunnel without a name is skipped.
            states.setAllTunnelState(TunnelState.DISABLED);
            long end = System.currentTimeMillis() + 5000;
            // Polls up to 5 s for the three notices, then waits another 100 ms so that a stray
            // fourth notice would still reach heard and fail the comparison.
            while (heard.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Thread.sleep(100);
            assertEquals(Arrays.asList("office CONNECTING", "office AUTH_FAILED", "office DISABLED"), heard);
            // The error state stays AUTH_FAILED through the later CONNECTED and DISABLED changes.
            assertEquals(TunnelErrorState.AUTH_FAILED, office.getTunnelErrorState());
        } finally {
            // The manager and profile are singletons, so a listener or tunnels left behind would
            // reach into other tests.
            states.unregisterListener(this);
            profile.clearData();
        }
    }
}
