/*
 * Robolectric tests that log in with a certificate from the external key on the base login screen
 * with auto-login ticked, log out, then send a boot broadcast and check that AutoConnectActivity
 * logs the same user in again once the PIN is typed. start brings up a local gateway and resets
 * auth state. stop resets auth state again, clears the recorded service starts and stops the
 * gateway. keyLoginThenBootLogin runs both halves, so each test only chooses the certificate name
 * and how many certificates the key must expose.
 */
package com.torbezo.trustaccess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowAuthService;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A certificate on the external key (stand-in SD key, PIN 123456) chosen on the first login screen,
 * and AutoConnectActivity's silent login with it at the next boot.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectActivityTest {
    /**
     * The Robolectric application: it receives the broadcasts, backs the data source and gives the
     * shadow that records started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        // A new gateway for each test; stop always stops it, so tests never share one.
        gateway = GatewayServer.startDefault();
        // VSGService gets the context before anything in the test calls it.
        VSGService.getInstance().initContext(app);
        TestApp.freshAuthState();
    }

    @After
    public void stop() {
        // Cleared again here so the next test starts from the same empty state that start gives
        // it.
        TestApp.freshAuthState();
        StartedServices.clear();
        gateway.stop();
    }

    /**
     * The current session id, read by reflection from ShadowAuthService's static sessionValue; it
     * changes with each login, so callers read it again after logging in.
     */
    private static String session() {
        return ReflectionHelpers.getStaticField(ShadowAuthService.class, "sessionValue");
    }

    /** Types the PIN into the dialog asking for it. */
    private static void typePin() throws Exception {
        // The PIN dialog comes up asynchronously after the tap, so this polls until the latest
        // dialog is showing and has the input field; tapping earlier would hit a stale dialog or
        // find no field.
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.vsg_input_edit) != null);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.vsg_input_edit)).setText("123456");
        pin.findViewById(R.id.vsg_dialog_ok).performClick();
    }

    @Test
    public void externalKeyCertificateChosenOnTheFirstScreenLogsInAgainAtBootAfterThePin() throws Exception {
        // The key at the default path holds two certificates, so the cache must reach two before
        // the login screen is used.
        keyLoginThenBootLogin("SDKeyCert_RSA_ENC_1_1", 2);
    }

    @Test
    public void signingCertificateOfAKeyWithoutAnEncryptionCertificateLogsInAtBoot() throws Exception {
        // Builds a key folder holding only the PIN file and the signing container, copied from the
        // test resources.
        File key = Files.createTempDirectory("sdkey").toFile();
        for (String name : new String[]{"PIN", "RSA_SIGN_1_1"}) {
            try (InputStream in = getClass().getResourceAsStream("/sdkey/" + name)) {
                Files.copy(in, new File(key, name).toPath());
            }
        }
        // Points the app at that folder; the finally block clears the property, so later tests see
        // the default key even when this one fails.
        System.setProperty("trustaccess.sdkey", key.getPath());
        try {
            // Only one container was copied, so the cache must hold exactly one certificate.
            keyLoginThenBootLogin("SDKeyCert_RSA_SIGN_1_1", 1);
        } finally {
            System.clearProperty("trustaccess.sdkey");
        }
    }

    /** grace logs in with the key's certificate certName on the first screen, logs out, and the boot logs her in with it again. */
    private void keyLoginThenBootLogin(String certName, int certsOnKey) throws Exception {
        // the SD key goes in: its certificates are cached
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdkey")));
        // Opened only to poll the cached external certificates and closed right after.
        final VsgDataSource data = new VsgDataSource(app).open();
        // Caching runs after the mount broadcast rather than inside it, so the count is polled.
        TestApp.await(() -> data.getExternalCerts().size() == certsOnKey);
        data.close();

        LoginActivity login = TestApp.connect(gateway);
        login.findViewById(R.id.base_login_tab_cert).performClick();
        VsgDropText cert = login.findViewById(R.id.base_login_cert_select);
        // The drop box's private list, read by reflection, gives the row order the pick needs.
        ListView certs = ReflectionHelpers.getField(cert, "mListView");
        // Finds the row whose item equals certName, so the test does not depend on the order of
        // the key's certificates.
        int row = 0;
        while (!certName.equals(certs.getAdapter().getItem(row))) {
            row++;
        }
        TestApp.pick(cert, row);
        ((CheckBox) login.findViewById(R.id.base_login_cert_auto_login)).setChecked(true);
        login.findViewById(R.id.base_login_button).performClick();
        typePin();
        // The login must end in MainActivity, as the user sees after a successful login.
        assertEquals(MainActivity.class.getName(), TestApp.nextStarted(login).getComponent().getClassName());
        assertEquals("grace", UserProfile.getUserProfile().getUserName());
        // The first session is kept so the wait below can ask the gateway about that exact session
        // after logout.
        final String first = session();
        VSGService.getInstance().logout(login, null);
        // Waiting until the gateway drops it means the boot login must open a new session, which
        // the later isOnline check sees.
        TestApp.await(() -> !gateway.isOnline(first));

        // the phone restarts: the boot logs her in with the key once the PIN is typed, then asks for the VPN
        TestApp.freshAuthState();
        StartedServices.clear();
        // Empties the queue of started activities, so the next read returns the one the boot
        // started and not one left over from the first login.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the login's own screens
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The main looper is idled before and after StartedServices.deliver, so work posted on
        // either side has run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        StartedServices.deliver();
        shadowOf(Looper.getMainLooper()).idle();
        Intent auto = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoConnectActivity.class.getName(), auto.getComponent().getClassName());
        // setup runs the activity through create, start and resume, which starts the silent login
        // that asks for the PIN.
        ActivityController<AutoConnectActivity> controller = Robolectric.buildActivity(AutoConnectActivity.class, auto).setup();
        typePin();
        // After the PIN, AutoConnectActivity must have started a next activity.
        assertNotNull(TestApp.nextStartedAlive(controller));
        assertEquals("grace", UserProfile.getUserProfile().getUserName());
        // session() now returns the id from the boot login, which must be online at the gateway.
        assertTrue(gateway.isOnline(session()));
        controller.pause().stop().destroy();
    }
}
