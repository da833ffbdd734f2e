package com.torbezo.trustaccess.sdks.logic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.ui.LoginActivity;
import com.torbezo.trustaccess.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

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
        StartedServices.clear();
        gateway.stop();
    }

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
        TestApp.await(() -> notice.getVisibility() == View.GONE);

        network(null);
        TestApp.await(() -> notice.getVisibility() == View.VISIBLE);

        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        TestApp.await(() -> notice.getVisibility() == View.GONE);
    }
}
