/*
 * Drives connectivity changes through the logged-in app and checks what follows. The main page's
 * gateway_access notice shows while there is no active network and hides once Wi-Fi is back. A
 * network that comes back rebuilds the VPN interface and reconnects the tunnels, unless auto-start
 * was switched off in the basic settings. Each test logs in against a local GatewayServer, and the
 * auth state is reset before and after, with started services cleared and the server stopped at
 * the end.
 */
package com.torbezo.trustaccess.sdks.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Switch;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowVpnServiceBuilder;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.ui.LoginActivity;
import com.torbezo.trustaccess.ui.MainActivity;
import com.torbezo.trustaccess.ui.MyBaseSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

/** While logged in, CONNECTIVITY_ACTION reaches the native networkChangedNotify; its gateway check comes back to the main page. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private GatewayServer gateway;
    private Application app;

    @Before
    public void start() throws Exception {
        gateway = GatewayServer.startDefault();
        app = RuntimeEnvironment.getApplication();
        VSGService.getInstance().initContext(app);
        TestApp.freshAuthState();
    }

    @After
    public void stop() {
        TestApp.freshAuthState();
        // Started services recorded in one test would otherwise still be around for the next.
        StartedServices.clear();
        gateway.stop();
    }

    /**
     * Sets the active network, null meaning none, before broadcasting CONNECTIVITY_ACTION, so
     * whatever handles the broadcast already sees the new network.
     */
    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkChangesReachTheNativeSideAndTheGatewayNotice() throws Exception {
        LoginActivity login = TestApp.connect(gateway);
        TestApp.typeLogin(login, "alice", "Alice#2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.nextStarted(login)).setup().get();
        final View notice = main.findViewById(R.id.gateway_access);
        // Right after login the gateway is reachable, so the notice starts hidden; the steps below
        // use that as their baseline.
        TestApp.await(() -> notice.getVisibility() == View.GONE);

        // With no active network the gateway check fails and the notice appears; a connected Wi-Fi
        // network hides it again.
        network(null);
        TestApp.await(() -> notice.getVisibility() == View.VISIBLE);

        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        TestApp.await(() -> notice.getVisibility() == View.GONE);
    }

    private static TunnelStateManager.TunnelState office() {
        return VpnProfile.getVpnProfile().getNcTunnelInfoByName("office").getTunnelState();
    }

    @Test
    public void aNewNetworkRestartsTheTunnelsUnlessTheUserSwitchedThatOff() throws Exception {
        TrustaccessProfile.getInstance().setStartAllTunnelsAlready(false); // the user before logged out
        LoginActivity login = TestApp.connect(gateway);
        TestApp.typeLogin(login, "alice", "Alice#2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestApp.nextStarted(login)).setup().get();
        ShadowVpnService.setPrepareResult(null); // the user allows the VPN the main page asks for
        // Answers the VPN consent activity the main page started for result with RESULT_OK, so the
        // tunnel service can build its interface.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        TestApp.await(() -> ShadowVpnServiceBuilder.current() != null);
        // Kept to tell the rebuilt interface apart: the await below compares by identity, so only
        // a TunConfig from a new establish passes.
        ShadowVpnServiceBuilder.TunConfig before = ShadowVpnServiceBuilder.current();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);

        // Losing the network and getting Wi-Fi back counts as a new network: the tunnels must come
        // back on a new interface with office CONNECTED.
        network(null);
        network(wifi);
        TestApp.await(() -> ShadowVpnServiceBuilder.current() != null && ShadowVpnServiceBuilder.current() != before
                && office() == TunnelStateManager.TunnelState.CONNECTED);

        // lab switched on as the network changes: its worker takes both requests at once, and lab comes up after the restart
        GridView grid = main.findViewById(R.id.nc_gridview);
        // Position 1 in the tunnel grid is lab; its switch is turned on just before the network
        // flips.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.nc_switch).performClick();
        network(null);
        network(wifi);
        // Runs the main-thread work from the click and both broadcasts before the started service
        // is delivered its requests.
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (StartedServices.get(VenustechTunnelService.class)) {
            StartedServices.deliver();
        }
        TestApp.await(() -> VpnProfile.getVpnProfile().getNcTunnelInfoByName("lab").getTunnelState() == TunnelStateManager.TunnelState.CONNECTED
                && office() == TunnelStateManager.TunnelState.CONNECTED);

        // switched off in the basic settings: the tunnels go with the old network and stay off
        ((Switch) Robolectric.buildActivity(MyBaseSettingActivity.class).setup().get().findViewById(R.id.auto_start_switch)).performClick();
        network(null);
        network(wifi);
        TestApp.await(() -> office() == TunnelStateManager.TunnelState.DISABLED && ShadowVpnServiceBuilder.current() == null);
        // The await alone could catch a passing moment; the check is repeated while holding the
        // same lock to show DISABLED is where office stays.
        synchronized (StartedServices.get(VenustechTunnelService.class)) { // its worker has no request left
            assertEquals(TunnelStateManager.TunnelState.DISABLED, office());
        }
    }
}
