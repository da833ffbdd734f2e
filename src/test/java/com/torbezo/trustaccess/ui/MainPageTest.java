/*
 * Logs the user "alice" in through the typed login against a GatewayServer started per test, then
 * works MainActivity's web, webvpn and NC tunnel grids. The tests cover opening resources, search
 * filtering, switching tunnels with VPN consent and revocation, periodic session checks reacting
 * to a new host id and a dropped session, and WebViewActivity opened through H5Helper. Auth state,
 * tunnel listeners, the profiles and started services are shared singletons, so start() and stop()
 * reset them. Results of background work are polled with TestApp.await. lastStarted drains the
 * started-activity queue, so each check sees only what the latest action started.
 */
package com.torbezo.trustaccess.ui;

import static com.torbezo.trustaccess.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager.TunnelState;
import com.torbezo.trustaccess.sdks.logic.VenustechTunnelService;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowAuthService;
import com.torbezo.trustaccess.stubs.ShadowVpnServiceBuilder;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.webivew.H5Helper;
import com.torbezo.trustaccess.ui.webivew.WebViewActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

/** alice's main page after a typed login: resources, search, NC tunnels, session checks; the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    private GatewayServer gateway;
    /**
     * Kept so the revocation test can stop the login screen together with MainActivity.
     */
    private LoginActivity login;

    @Before
    public void start() throws Exception {
        gateway = GatewayServer.startDefault();
        // the singletons outlive a test as in one process; the screens of the one before were never destroyed
        TestApp.freshAuthState();
        // Listeners registered by the screens of earlier tests would otherwise still receive
        // tunnel state changes.
        ReflectionHelpers.<Set<?>>getField(TunnelStateManager.getStateManager(), "mListeners").clear();
        // Reset so that this test's login starts the tunnels again instead of treating them as
        // already started.
        TrustaccessProfile.getInstance().setStartAllTunnelsAlready(false);
        // alice checks for a newer version by hand: no update offer comes between her and the page's dialogs
        PreferenceKeyConfig.setAutoCheckSoftwareUpdate(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void stop() {
        TestApp.freshAuthState(); // alice stays logged in: later tests start off line
        // Clears the host id so the host id awaited by the session test can only come from this
        // test's checks.
        UserProfile.getUserProfile().setHostId(null);
        // StartedServices.get must find the service this test started, not one left from an
        // earlier test.
        StartedServices.clear();
        gateway.stop();
    }

    /**
     * Returns the controller rather than the activity, so a test can drive MainActivity's
     * lifecycle.
     */
    private ActivityController<MainActivity> loginAlice() throws Exception {
        login = TestApp.connect(gateway);
        TestApp.typeLogin(login, "alice", "Alice#2026");
        Intent next = TestApp.nextStarted(login);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The user allows the VPN the main page asked for; from then on the system needs no consent. */
    private static void consent(Activity from) {
        Intent consent = shadowOf(from).getNextStartedActivityForResult().intent;
        // The prepare result is cleared before the result is delivered, so any check of consent
        // made while handling the result finds it granted.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(from).receiveResult(consent, Activity.RESULT_OK, null);
    }

    private static String session() {
        // The session id, read by reflection from ShadowAuthService's static field.
        return ReflectionHelpers.getStaticField(ShadowAuthService.class, "sessionValue");
    }

    private static TunnelState state(String tunnel) {
        NcTunnelInfo t = VpnProfile.getVpnProfile().getNcTunnelInfoByName(tunnel);
        // Gives null for a name not in the profile, so awaits on a state keep polling instead of
        // throwing.
        return t == null ? null : t.getTunnelState();
    }

    /**
     * Inflates a new cell on each call rather than finding the one on screen. The tests click its
     * switch, so they rely on getView wiring each cell's listeners.
     */
    private static View cell(Activity main, int grid, int position) {
        GridView g = main.findViewById(grid);
        return g.getAdapter().getView(position, null, g);
    }

    private static void tap(Activity main, int grid, int position) {
        GridView g = main.findViewById(grid);
        // The position is passed as the item id too. The looper is then idled so whatever the
        // click posted runs before the caller checks.
        g.performItemClick(cell(main, grid, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent lastStarted(Activity a) {
        Intent last = null;
        // Empties the queue of started activities and keeps the newest. A bare call just discards
        // everything started so far.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private static String log() throws Exception {
        // Reads the whole UI log file on every call, which lets awaits wait for a line written
        // late.
        return new String(Files.readAllBytes(Paths.get(LogManager.getUiFilePath())), StandardCharsets.UTF_8);
    }

    /** The text of the newest message dialog showing. */
    private static String dialogText() {
        String text = null;
        // Dialogs are visited oldest to newest, so the last showing one with a message wins. The
        // result is null when none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.vsg_dialog_text) != null) {
                text = ((TextView) d.findViewById(R.id.vsg_dialog_text)).getText().toString();
            }
        }
        return text;
    }

    @Test
    public void webAndWebvpnResourcesOpenTheirRedirectUrlsAndGatewayVersion0ShowsTheError() throws Exception {
        MainActivity main = loginAlice().get();
        // Discards the intents from the login, such as the VPN consent request, so the next call
        // sees only the tap's start.
        lastStarted(main);
        tap(main, R.id.web_gridview, 0);
        // The URL joins the resource's host, port 443 and its uri "/owa/".
        assertEquals("https://mail.corp.example:443/owa/", lastStarted(main).getDataString());
        tap(main, R.id.web_gridview, 1); // its shortcut "Inbox(Mail)"
        assertEquals("https://mail.corp.example:443/owa/inbox", lastStarted(main).getDataString());
        tap(main, R.id.web_gridview, 2); // the group "Finance" opens its first web resource
        assertEquals("https://ledger.acme.test:9443/gl", lastStarted(main).getDataString());
        tap(main, R.id.web_gridview, 3); // that resource's shortcut "Close(Finance)"
        assertEquals("https://ledger.acme.test:9443/gl/close", lastStarted(main).getDataString());
        tap(main, R.id.webvpn_gridview, 0);
        Intent wiki = lastStarted(main);
        assertEquals(Intent.ACTION_VIEW, wiki.getAction());
        // A webvpn resource is opened through the gateway's own address and port, with resource id
        // 2 and the session id as sid.
        assertEquals("http://127.0.0.1:" + gateway.getPort() + "/webvpn/2?sid=" + session(), wiki.getDataString());

        // the gateway is downgraded; the app reads its version again as ConnectFragment does
        gateway.set("major", "0");
        VSGService.getInstance().setGatewayInfo("127.0.0.1", gateway.getPort());
        // Polls until the profile holds major version 0 as re-read from the gateway.
        await(() -> UserProfile.getUserProfile().getVersionMajor() == 0);
        tap(main, R.id.web_gridview, 0);
        assertEquals(main.getString(R.string.bs_resource_not_support_major0), dialogText());
        // With major version 0, the web resource shows the error dialog and starts nothing.
        assertNull(lastStarted(main));
    }

    @Test
    public void searchFiltersTheGridsOffersMatchesAndClearingRestoresThem() throws Exception {
        MainActivity main = loginAlice().get();
        GridView web = main.findViewById(R.id.web_gridview);
        GridView webvpn = main.findViewById(R.id.webvpn_gridview);
        GridView nc = main.findViewById(R.id.nc_gridview);
        EditText input = main.findViewById(R.id.search_input);
        input.setText("la");
        // Idling lets the suggestion popup update for the new text.
        shadowOf(Looper.getMainLooper()).idle();
        // names holding "la": the lab tunnel only
        assertEquals(1, tips(main).getCount());
        assertEquals("lab", tips(main).getItem(0));
        // The search button filters all three grids: only the "lab" tunnel holds "la", so the web
        // and webvpn grids become empty.
        main.findViewById(R.id.search_button).performClick();
        assertEquals(0, web.getAdapter().getCount());
        assertEquals(0, webvpn.getAdapter().getCount());
        assertEquals(1, nc.getAdapter().getCount());
        assertEquals("lab", ((TextView) cell(main, R.id.nc_gridview, 0).findViewById(R.id.nc_name)).getText().toString());

        input.setText("wi");
        main.findViewById(R.id.search_button).performClick();
        // "wi" matches only the Wiki webvpn resource, and tapping it still opens its URL.
        assertEquals(1, webvpn.getAdapter().getCount());
        lastStarted(main);
        tap(main, R.id.webvpn_gridview, 0);
        assertTrue(lastStarted(main).getDataString().contains("/webvpn/2?"));

        // The delete control clears the input and restores every grid to its full size: 4 web
        // cells, 1 webvpn, 2 NC.
        main.findViewById(R.id.search_delete_group).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(4, web.getAdapter().getCount()); // Mail, Finance and their shortcuts
        assertEquals(1, webvpn.getAdapter().getCount());
        assertEquals(2, nc.getAdapter().getCount());
        tap(main, R.id.web_gridview, 0);
        assertTrue(lastStarted(main).getDataString().startsWith("https://mail.corp.example"));
    }

    private static android.widget.ListAdapter tips(Activity main) {
        // The suggestion list is the search view's private mPopSearchView, read by reflection.
        android.widget.ListView tips = ReflectionHelpers.getField(main.findViewById(R.id.search), "mPopSearchView");
        return tips.getAdapter();
    }

    @Test
    public void ncTunnelSwitchesStartAndStopTunnelsShowTheirStatesAndARevokedVpnIsAskedForAgain() throws Exception {
        ActivityController<MainActivity> controller = loginAlice();
        MainActivity main = controller.get();
        // the user declines the VPN at login; the office switch asks again and starts that tunnel
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The login-time VPN request was declined just above, so switching on the office tunnel
        // asks for consent again.
        cell(main, R.id.nc_gridview, 0).findViewById(R.id.nc_switch).performClick();
        consent(main);
        await(() -> state("office") == TunnelState.CONNECTED);
        assertEquals(main.getString(R.string.state_connected),
                ((TextView) cell(main, R.id.nc_gridview, 0).findViewById(R.id.nc_state)).getText().toString());
        // Log lines are the tunnel name in brackets followed by the state text. The connected line
        // may be written after the state changes, so it is awaited.
        await(() -> log().contains("[office]" + main.getString(R.string.state_connected)));
        assertTrue(log().contains("[office]" + main.getString(R.string.state_connecting)));
        // the device gets the virtual address, office's routes and the DNS of the profile
        ShadowVpnServiceBuilder.TunConfig tun = ShadowVpnServiceBuilder.current();
        // The device address is the profile's virtual IP as a single /32 host.
        assertEquals(List.of("10.200.0.11/32"), tun.addresses);
        assertTrue(tun.routes.containsAll(List.of("10.1.0.0/16", "172.20.0.0/14")));
        assertEquals(List.of("10.1.0.53"), tun.dnsServers);
        assertEquals(List.of("corp.example"), tun.searchDomains);
        // Only the switched tunnel starts; lab stays off.
        assertEquals(TunnelState.DISABLED, state("lab"));

        cell(main, R.id.nc_gridview, 1).findViewById(R.id.nc_switch).performClick();
        await(() -> state("lab") == TunnelState.CONNECTED);
        // Starting lab adds its route to the tunnel device.
        assertTrue(ShadowVpnServiceBuilder.current().routes.contains("10.9.0.0/25"));
        cell(main, R.id.nc_gridview, 0).findViewById(R.id.nc_switch).performClick();
        await(() -> state("office") == TunnelState.DISABLED);
        // Turning office off removes its routes and keeps lab's.
        assertFalse(ShadowVpnServiceBuilder.current().routes.contains("10.1.0.0/16"));
        assertTrue(ShadowVpnServiceBuilder.current().routes.contains("10.9.0.0/25"));

        // the system takes the VPN away while the app is in the background; back in front, it asks again
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // Calling onRevoke on the running service, as the system would, brings the lab tunnel
        // down.
        StartedServices.get(VenustechTunnelService.class).onRevoke();
        await(() -> state("lab") == TunnelState.DISABLED);
        // The login screen is stopped as well as MainActivity, so no screen of the app stays in
        // front.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(login);
        controller.pause().stop();
        // Drained before the restart, so the next call returns only what the restart started.
        lastStarted(main);
        controller.restart();
        Intent ask = lastStarted(main);
        assertEquals(RequestVpnPermissionActivity.class.getName(), ask.getComponent().getClassName());
        RequestVpnPermissionActivity request = Robolectric.buildActivity(RequestVpnPermissionActivity.class, ask).setup().get();
        consent(request);
        // RequestVpnPermissionActivity finishes itself once consent is given.
        assertTrue(request.isFinishing());
        // With consent back, the office tunnel connects again.
        await(() -> state("office") == TunnelState.CONNECTED);

        // a tunnel the gateway refuses shows its error
        gateway.dropSession(session());
        cell(main, R.id.nc_gridview, 1).findViewById(R.id.nc_switch).performClick();
        // After the gateway drops the session, starting lab fails, and the auth-failure text is
        // logged for it.
        await(() -> log().contains("[lab]" + main.getString(R.string.tunnel_error_auth_failed)));
    }

    @Test
    public void sessionChecksRestartTunnelsOnANewHostIdAndGoOfflineWhenTheGatewayEndsTheSession() throws Exception {
        // Sets the gateway's detection interval to 1, so the session checks in this test run
        // often.
        gateway.set("detect_interval", "1");
        MainActivity main = loginAlice().get();
        // The float window text while online, compared against later to see it change.
        String online = floatText();
        consent(main);
        await(() -> state("office") == TunnelState.CONNECTED);
        // The first session check stores the gateway's host id in UserProfile.
        await(() -> "gw-stand-in-1".equals(UserProfile.getUserProfile().getHostId()));
        ShadowVpnServiceBuilder.TunConfig before = ShadowVpnServiceBuilder.current();

        gateway.set("hostid", "gw-stand-in-2");
        // A changed host id makes the app rebuild the tunnel device: a new config object appears,
        // and office is connected again.
        await(() -> ShadowVpnServiceBuilder.current() != null && ShadowVpnServiceBuilder.current() != before
                && state("office") == TunnelState.CONNECTED);
        assertEquals("gw-stand-in-2", UserProfile.getUserProfile().getHostId());

        gateway.dropSession(session());
        // The next check finds the dropped session, and the user goes offline.
        await(() -> !VSGService.getInstance().isUserOnLine());
        await(() -> state("office") == TunnelState.DISABLED && ShadowVpnServiceBuilder.current() == null);
        await(() -> floatText() != null && !floatText().equals(online));
        // The float window then shows the gateway's timeout message.
        assertEquals("alice session timeout", floatText());

        // off line, a tunnel switch only shows why not
        cell(main, R.id.nc_gridview, 1).findViewById(R.id.nc_switch).performClick();
        // While offline, a tunnel switch shows a dialog and leaves the tunnel off.
        assertEquals(main.getString(R.string.user_outline_not_handle_tunnel), dialogText());
        assertEquals(TunnelState.DISABLED, state("lab"));
    }

    /** The text of the newest float window AuthStateManager put up. */
    private static String floatText() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        String text = null;
        // Looks through every view added to the WindowManager, keeping the text of the last one
        // with the user-state text view. Null means no such view was found.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            TextView t = v.findViewById(R.id.float_user_state_text);
            if (t != null) {
                text = t.getText().toString();
            }
        }
        return text;
    }

    @Test
    public void inAppBrowserLoadsTheResourceAndChecksTypedAddresses() throws Exception {
        // nothing in the app calls H5Helper yet: the logged-in page opens the browser as a resource would
        MainActivity app = loginAlice().get();
        lastStarted(app);
        String url = "http://127.0.0.1:" + gateway.getPort() + "/webvpn/2?sid=" + session();
        H5Helper.openSourceH5(app, url, "Wiki");
        // WebViewActivity is built from the intent that H5Helper started.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, lastStarted(app)).setup().get();
        // The page uses its own toolbar, with no support action bar, and shows the title passed to
        // H5Helper.
        assertNull(page.getSupportActionBar());
        assertEquals("Wiki", ((TextView) page.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
        // an https page loads no http scripts or content
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(page).getSettings().getMixedContentMode());

        H5Helper.openSourceSearch(app);
        WebViewActivity search = Robolectric.buildActivity(WebViewActivity.class, lastStarted(app)).setup().get();
        // Search mode shows the address bar and loads no page at first.
        assertEquals(View.VISIBLE, search.findViewById(R.id.rlSearchContent).getVisibility());
        assertNull(shadowOf(webView(search)).getLastLoadedUrl());
        EditText address = search.findViewById(R.id.edSearch);
        search.findViewById(R.id.rlSearch).performClick();
        // An empty address is refused with a toast.
        assertEquals(search.getString(R.string.webview_search_empty_resource_url), ShadowToast.getTextOfLatestToast());
        address.setText("mail.corp.example");
        search.findViewById(R.id.rlSearch).performClick();
        // A bare host name without a scheme is refused, and still nothing loads.
        assertEquals(search.getString(R.string.webview_search_error_resource_url), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView(search)).getLastLoadedUrl());
        address.setText(url);
        search.findViewById(R.id.rlSearch).performClick();
        // A full http URL is accepted and loaded.
        assertEquals(url, shadowOf(webView(search)).getLastLoadedUrl());
    }

    private static WebView webView(Activity page) {
        WebView w = (WebView) ((FrameLayout) page.findViewById(R.id.flWebViewContent)).getChildAt(0);
        // The WebView is the first child of flWebViewContent; assertNotNull fails here if there is
        // none.
        assertNotNull(w);
        return w;
    }
}
