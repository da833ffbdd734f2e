/*
 * Tests the path from a boot broadcast to an automatic login, and the login again after the
 * gateway ends a session. Setup does a real password login with automatic login ticked so the user
 * is saved, then logs out and waits for the gateway to drop that session. It then resets auth
 * state and started services and drains the queue of started activities, so each test begins as
 * after a restart. boot() sends BOOT_COMPLETED, runs the services it starts and returns the
 * activity they launch, or null. Tests then change the boot preference, keyguard, network or the
 * base setting switch and check whether AutoConnectActivity starts.
 */
package com.torbezo.trustaccess.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.VenustechTunnelService;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.AutoConnectActivity;
import com.torbezo.trustaccess.ui.LoginActivity;
import com.torbezo.trustaccess.ui.MyBaseSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** BOOT_COMPLETED -> BootBroadcastReceiver -> BootAutoConnectService -> AutoConnectActivity, and the same login again after the gateway ends the session, with alice saved by a real login. */
@RunWith(RobolectricTestRunner.class)
public class BootAutoConnectTest {
    private GatewayServer gateway;
    private Application app;

    @Before
    public void start() throws Exception {
        gateway = GatewayServer.startDefault();
        app = RuntimeEnvironment.getApplication();
        VSGService.getInstance().initContext(app);
        // The auth state is reset before the first screen, so no earlier test's listeners or
        // online user leak into this login.
        TestApp.freshAuthState();
        // alice logs in once with password remembered and automatic login, then the phone restarts
        LoginActivity login = TestApp.connect(gateway);
        ((CheckBox) login.findViewById(R.id.base_login_auto_login)).setChecked(true);
        TestApp.typeLogin(login, "alice", "Alice#2026");
        // A started activity is the sign the login went through; the intent itself is not needed.
        TestApp.nextStarted(login);
        VSGService.getInstance().logout(login, null);
        // Logout is asynchronous. Waiting until the gateway no longer holds the session keeps the
        // old session from being counted on line in the tests.
        TestApp.await(() -> !gateway.isOnline(session()));
        TestApp.freshAuthState();
        StartedServices.clear();
        // The empty loop drains the application's started-activity queue. The first intent a test
        // reads then comes from the boot path, not from the setup login.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the login's own screens
        }
    }

    @After
    public void stop() {
        TestApp.freshAuthState();
        StartedServices.clear();
        gateway.stop();
    }

    private static String session() {
        // The session value the auth service shadow holds from the last login. Tests compare it
        // with what the gateway reports.
        return ReflectionHelpers.getStaticField(com.torbezo.trustaccess.stubs.ShadowAuthService.class, "sessionValue");
    }

    private Intent boot() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs on the main looper and starts the service, deliver then runs that
        // service, and the second idle lets any activity start it posts go through.
        shadowOf(Looper.getMainLooper()).idle();
        StartedServices.deliver();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootLogsInTheSavedUserAndStartsTheTunnels() throws Exception {
        Intent auto = boot();
        assertEquals(AutoConnectActivity.class.getName(), auto.getComponent().getClassName());
        ActivityController<AutoConnectActivity> controller = Robolectric.buildActivity(AutoConnectActivity.class, auto).setup();
        AutoConnectActivity activity = controller.get();
        // it must last until the VPN consent
        Intent consent = TestApp.nextStartedAlive(controller);
        assertNotNull(consent);
        assertTrue(gateway.isOnline(session()));
        // Answering the consent with RESULT_OK is what lets VenustechTunnelService start, and the
        // activity must be finishing once it has.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        TestApp.await(() -> StartedServices.get(VenustechTunnelService.class) != null);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /** AutoConnectActivity as started logs alice in (the VPN consent it then asks for is left unanswered). */
    private void online(Intent auto) throws Exception {
        assertEquals(AutoConnectActivity.class.getName(), auto.getComponent().getClassName());
        ActivityController<AutoConnectActivity> controller = Robolectric.buildActivity(AutoConnectActivity.class, auto).setup();
        TestApp.nextStarted(controller.get());
        assertTrue(gateway.isOnline(session()));
        controller.pause().stop().destroy();
    }

    /** Only with the base setting on does a session the gateway ends log the saved user in again; never a logout she asks for. */
    @Test
    public void aSessionTheGatewayEndsLogsInAgainWhenSwitchedOn() throws Exception {
        gateway.set("detect_interval", "1");
        Intent auto = new Intent(app, AutoConnectActivity.class); // as the boot and network paths start it
        online(auto);
        // The switch is still off at this point. The drop takes the user off line, but no activity
        // may start.
        gateway.dropSession(session());
        TestApp.await(() -> !VSGService.getInstance().isUserOnLine());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clicking the switch turns the setting on. It was off before, as the first drop showed by
        // starting nothing.
        Robolectric.setupActivity(MyBaseSettingActivity.class).findViewById(R.id.disconnect_login_again_switch).performClick();
        online(auto);
        final String dropped = session();
        gateway.dropSession(dropped);
        final Intent[] again = new Intent[1];
        // The login again arrives as an activity started from the application context, polled
        // until it appears. It must then yield a session different from the dropped one.
        TestApp.await(() -> (again[0] = shadowOf(app).getNextStartedActivity()) != null);
        online(again[0]);
        assertNotEquals(dropped, session());

        final String asked = session();
        // A logout the user asks for ends the session as well, but it must start nothing even with
        // the switch on.
        VSGService.getInstance().logout(app, null);
        TestApp.await(() -> !gateway.isOnline(asked));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootWaitsForUnlockAndNetworkAndDoesNothingWhenSwitchedOff() throws Exception {
        // With boot auto start off, the broadcast starts neither an activity nor
        // BootAutoConnectService.
        PreferenceKeyConfig.setBootAutoStart(app, false);
        assertNull(boot());
        assertNull(StartedServices.get(BootAutoConnectService.class));

        PreferenceKeyConfig.setBootAutoStart(app, true);
        // The phone is locked (restricted input mode) and has no active network, so boot starts
        // nothing. Unlocking and sending USER_PRESENT still starts nothing while the network is
        // missing.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(boot());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Only once a connected Wi-Fi network is reported and CONNECTIVITY_ACTION is broadcast
        // does AutoConnectActivity start.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AutoConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the phone restarts unlocked with its network still connecting: the service waits for it too
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // Services are cleared so this second boot is judged on its own.
        StartedServices.clear();
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTING));
        // A network that is only CONNECTING counts as not ready. Nothing starts until the
        // connected network is restored and announced.
        assertNull(boot());
        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AutoConnectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
