/*
 * Walks the screens reached from MainActivity's menu, MySettingActivity and the function grid,
 * against a local GatewayServer and the VPN builder shadow. It covers software update (by tap and
 * on login), basic and session info with tunnel traffic counts, the mailed debug log, hardware
 * info with terminal registration, and the terminal emulator. start gives each test a default
 * gateway, a VSGService with its context set and a cleared auth state; stop puts the app-wide
 * singletons back. awaitDialog and text read the app's own dialog, read opens a content URI as a
 * receiving app would, and restartGateway reruns the gateway with an edited gateway.xml.
 */
package com.torbezo.trustaccess.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.logic.UpdateManager;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowVpnServiceBuilder;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

/** The screens behind MainActivity's menu, MySettingActivity and FunctionFragment, against the gateway and tunnel stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    /**
     * The application context shared by service setup, permissions, app ops and string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Some tests replace it through restartGateway, so stop always stops the current one.
     */
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        // A gateway on its default data; tests that need other data swap it with restartGateway.
        gateway = GatewayServer.startDefault();
        // VSGService is a singleton that outlives each test, so its context is set again every
        // time.
        VSGService.getInstance().initContext(app);
        // Auth state left by an earlier test is cleared, so each login starts from nothing.
        AuthStateManager.getStateManager().clearAuthState();
    }

    /** The app's singletons outlive a test: leave the user offline, no update offer listening and the tunnels not started, as a new app process starts. */
    @After
    public void stop() {
        TestApp.closeAll();
        AuthStateManager.getStateManager().setUserState(AuthStateManager.UserState.OFF_LINE, app, false);
        TestApp.freshAuthState();
        TrustaccessProfile.getInstance().setStartAllTunnelsAlready(false);
        // The main looper is idled after these resets so anything they posted runs inside this
        // test, before the services list is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        StartedServices.clear();
        // Stopped last, after the app has gone offline and the looper has run.
        gateway.stop();
    }

    private static Dialog awaitDialog() throws Exception {
        // Only a showing dialog that has vsg_dialog_text counts, so dialogs of other layouts are
        // not returned.
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.vsg_dialog_text)).getText().toString();
    }

    /** What a mail client or the installer reads at the URI (the descriptor is left open: closing one needs java.io opened to Robolectric). */
    private static byte[] read(Uri uri) throws Exception {
        // Opened through the content resolver, the path another app takes to read a shared URI;
        // the whole stream is read into memory.
        ParcelFileDescriptor fd = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(uri, "r");
        return new FileInputStream(fd.getFileDescriptor()).readAllBytes();
    }

    /**
     * Reaches UpdateActivity the way the user does: the settings menu item, then the software
     * update row.
     */
    private UpdateActivity openUpdate(MainActivity main) throws Exception {
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_settings));
        MySettingActivity settings = TestApp.open(main, MySettingActivity.class);
        settings.findViewById(R.id.software_update).performClick();
        return TestApp.open(settings, UpdateActivity.class);
    }

    @Test
    public void settingsOpenTheirScreensAndANewerVersionIsFetchedAndHandedToTheInstaller() throws Exception {
        // TestApp.login returns MainActivity with kim logged in.
        MainActivity main = TestApp.login(gateway, "kim", "Kim#2026");
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_settings));
        MySettingActivity settings = TestApp.open(main, MySettingActivity.class);
        // Rows and screens are paired by index. Each click is checked only by the next started
        // intent; the screen itself is not opened.
        int[] rows = {R.id.base_setting, R.id.multi_language, R.id.advanced_setting};
        Class<?>[] screens = {MyBaseSettingActivity.class, MultiLanguageActivity.class, MyAdvanceSettingActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), TestApp.nextStarted(settings).getComponent().getClassName());
        }
        settings.findViewById(R.id.software_update).performClick();
        UpdateActivity update = TestApp.open(settings, UpdateActivity.class);

        Switch autoCheck = update.findViewById(R.id.auto_check_software_update);
        // Automatic checking starts on, and one click turns it off in the preferences; the taps
        // below still check by hand.
        assertTrue(autoCheck.isChecked());
        autoCheck.performClick();
        assertFalse(PreferenceKeyConfig.IsAutoCheckSoftwareUpdate(app));

        // a device with storage mounted, where the user first refuses all-files access (the tap's
        // update manager is then no longer listening to the auth states), then allows it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives Environment an external directory for the download to land in.
        ShadowEnvironment.addExternalDir("sdcard");
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED on MANAGE_EXTERNAL_STORAGE sets up the user's refusal of all-files access.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        update.findViewById(R.id.check_software_update).performClick();
        // OK on the first dialog leads to the access request, and the negative button of the
        // AlertDialog that follows refuses it.
        awaitDialog().findViewById(R.id.vsg_dialog_ok).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the refusal, no UpdateManager whose context is this activity may be left in
        // AuthStateManager's private mListeners set, which is read by reflection.
        assertFalse(ReflectionHelpers.<Set<?>>getField(AuthStateManager.getStateManager(), "mListeners").stream()
                .anyMatch(l -> l instanceof UpdateManager && ReflectionHelpers.getField(l, "mContext") == update));
        // With access now allowed, the same tap gets as far as the offer.
        ops.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        update.findViewById(R.id.check_software_update).performClick();
        Dialog offer = awaitDialog();
        // The offer text is find_new_version, then the gateway's version 3.2.0, then
        // do_you_want_to_update, with no separators.
        assertEquals(app.getString(R.string.find_new_version) + "3.2.0" + app.getString(R.string.do_you_want_to_update), text(offer));
        offer.findViewById(R.id.vsg_dialog_ok).performClick();

        Intent install = TestApp.nextStarted(update);
        // The download is named after the version and saved under download on external storage.
        File apk = new File(Environment.getExternalStorageDirectory(), "download/TrustAccess-3.2.0.apk");
        assertTrue(apk.length() > 0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // ACTION_VIEW with the package-archive type, a read grant and a URI from the app's
        // fileProvider authority is what hands the file to the installer.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.torbezo.trustaccess.fileProvider", install.getData().getAuthority());
        // The bytes served at the URI must match the downloaded file exactly.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), read(install.getData()));
    }

    /** A login offers the gateway's newer version by itself while UpdateActivity's switch is on; off, only the tap offers it. */
    @Test
    public void aLoginOffersTheNewerVersionUnlessAutomaticCheckIsOff() throws Exception {
        String offerText = app.getString(R.string.find_new_version) + "3.2.0" + app.getString(R.string.do_you_want_to_update);
        MainActivity main = TestApp.login(gateway, "kim", "Kim#2026");
        // No tap happens before this: the offer comes from the login itself.
        Dialog offer = awaitDialog();
        assertEquals(offerText, text(offer));
        offer.findViewById(R.id.vsg_dialog_cancel).performClick();

        // Turning automatic checking off, then logging out and in again, sets up a login that must
        // not offer.
        openUpdate(main).findViewById(R.id.auto_check_software_update).performClick();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_logout));
        final LoginActivity login = TestApp.open(main, LoginActivity.class);
        // Typing only once the user is offline and the base fragment shows keeps the new login
        // clear of the old session.
        TestApp.await(() -> !VSGService.getInstance().isUserOnLine() && TestApp.shown(login) instanceof BaseLoginFragment);
        TestApp.typeLogin(login, "kim", "Kim#2026");
        UpdateActivity update = openUpdate(TestApp.open(login, MainActivity.class));
        // The number of dialogs shown so far is recorded, so only those shown after the tap are
        // counted.
        int shown = ShadowDialog.getShownDialogs().size();
        update.findViewById(R.id.check_software_update).performClick();
        awaitDialog();
        // had the login checked too, its manager would offer again on the tap's answer
        assertEquals(1, ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()).stream()
                .filter(d -> d.findViewById(R.id.vsg_dialog_text) != null && offerText.equals(text(d))).count());
    }

    /** Starts the gateway anew with a change in its data file. */
    private void restartGateway(String from, String to) throws Exception {
        // The running gateway is stopped first; its replacement gets a new temporary state
        // directory.
        gateway.stop();
        String data;
        try (InputStream in = GatewayServer.class.getResourceAsStream("/gateway/gateway.xml")) {
            // A plain text replacement in the bundled gateway.xml; if from does not occur there,
            // the gateway restarts unchanged.
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(from, to);
        }
        gateway = new GatewayServer(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)),
                Files.createTempDirectory("gateway").toFile());
        gateway.start(0);
    }

    @Test
    public void noNewerVersionAtTheGatewayIsSaid() throws Exception {
        // version_code 320 becomes 1, so the gateway no longer has a newer version to offer.
        restartGateway("version_code=\"320\"", "version_code=\"1\"");
        UpdateActivity update = openUpdate(TestApp.login(gateway, "kim", "Kim#2026"));
        update.findViewById(R.id.check_software_update).performClick();
        assertEquals(app.getString(R.string.now_verion_is_new), text(awaitDialog()));
    }

    @Test
    public void basicAndSessionInfoShowTheClientAndTheTunnelsTrafficEachWay() throws Exception {
        MainActivity main = TestApp.login(gateway, "alice", "Alice#2026");
        // The login asks for VPN consent with a for-result start, and the same intent is also the
        // next started activity in the shadow's record.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(consent, shadowOf(main).getNextStartedActivity());
        // setPrepareResult(null) makes VpnService.prepare report that no consent is needed, which
        // models the user allowing it.
        ShadowVpnService.setPrepareResult(null); // the user allows the VPN
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        // The tunnel counts as up once the builder shadow holds a current instance.
        TestApp.await(() -> ShadowVpnServiceBuilder.current() != null);

        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_basic_info));
        BasicInfoActivity basic = TestApp.open(main, BasicInfoActivity.class);
        assertEquals("1.0", ((TextView) basic.findViewById(R.id.client_version)).getText().toString());
        assertEquals(android.os.Build.VERSION.RELEASE, ((TextView) basic.findViewById(R.id.os_version)).getText().toString());
        assertEquals("10.1.0.53", ((TextView) basic.findViewById(R.id.dnsv4)).getText().toString());

        // the app sends two IPv4 packets (40 and 60 bytes) into the tunnel; nothing comes back yet
        File device = ReflectionHelpers.getField(ShadowVpnServiceBuilder.current(), "device");
        // Packets are written to the file the builder shadow uses as the tunnel device, as if the
        // app's traffic entered the tunnel.
        try (FileOutputStream out = new FileOutputStream(device)) {
            for (int len : new int[]{40, 60}) {
                byte[] packet = new byte[len];
                // 0x45 is an IPv4 first byte with version 4 and a five-word header; byte 3 is the
                // low byte of the total length, enough for lengths under 256.
                packet[0] = 0x45;
                packet[3] = (byte) len;
                out.write(packet);
            }
        }
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_login_info));
        final LoginInfoActivity info = TestApp.open(main, LoginInfoActivity.class);
        final TextView sent = info.findViewById(R.id.NC_sendnum);
        TestApp.await(() -> sent.getText().length() > 0);
        // Two packets and 40 + 60 = 100 bytes are expected on the sending side, and nothing on the
        // receiving side.
        assertEquals("2 " + app.getString(R.string.packet), sent.getText().toString());
        assertEquals("100B", ((TextView) info.findViewById(R.id.NC_sendlen)).getText().toString());
        assertEquals("0 " + app.getString(R.string.packet), ((TextView) info.findViewById(R.id.NC_recenum)).getText().toString());
        assertEquals("0B", ((TextView) info.findViewById(R.id.NC_recelen)).getText().toString());
        // then 1002 packets of 1400 bytes: 1,402,900 bytes in all show in megabytes
        byte[] packet = new byte[1400];
        packet[0] = 0x45;
        // 1400 needs both length bytes: 1400 >> 8 = 5 goes in byte 2, and the low byte 120 goes in
        // byte 3.
        packet[2] = (byte) (1400 >> 8);
        packet[3] = (byte) 1400;
        // Append mode keeps the earlier packets, so the totals grow from 100 bytes.
        try (FileOutputStream out = new FileOutputStream(device, true)) {
            for (int i = 0; i < 1002; i++) {
                out.write(packet);
            }
        }
        final TextView sentLen = info.findViewById(R.id.NC_sendlen);
        // The screen refreshes by itself, so the wait ends when the sent length moves away from
        // 100B.
        TestApp.await(() -> !sentLen.getText().toString().equals("100B"));
        // 100 + 1002 × 1400 = 1,402,900 bytes, and 1,402,900 / 1,048,576 ≈ 1.34, which is expected
        // as 1.3M.
        assertEquals("1.3M", sentLen.getText().toString());
        assertEquals("alice", ((TextView) info.findViewById(R.id.username)).getText().toString());
        assertEquals("10.200.0.11", ((TextView) info.findViewById(R.id.virtual_address)).getText().toString());
        // The gateway address is the local address the test gateway is reached at.
        assertEquals("127.0.0.1", ((TextView) info.findViewById(R.id.gateway_address)).getText().toString());
        assertEquals(app.getString(R.string.userstate_login), ((TextView) info.findViewById(R.id.userstate)).getText().toString());
    }

    @Test
    public void logIsMailedThroughFileContentProviderAndAnEmptyLogIsToasted() throws Exception {
        // VSGService outlives a Robolectric test: its log goes to this test's files dir, as initContext puts it in a new process
        Bundle logPath = new Bundle();
        // Points SDKLOGPATH at debug.txt under this test's external files dir, passed in through
        // commonParamInit.
        logPath.putString(VSGService.Key.SDKLOGPATH, new File(app.getExternalFilesDir(null), "debug.txt").getPath());
        VSGService.getInstance().commonParamInit(logPath);
        MainActivity main = TestApp.login(gateway, "kim", "Kim#2026");
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_log));
        LogActivity log = TestApp.open(main, LogActivity.class);
        File debug = new File(VSGService.getInstance().getSdkLogPath());
        // The login has already written to the log before the mail is tried.
        assertTrue(debug.length() > 0);

        log.findViewById(R.id.debug_file).performClick();
        // The mail goes out through a chooser whose EXTRA_INTENT holds the ACTION_SEND, with the
        // log attached as EXTRA_STREAM.
        Intent chooser = shadowOf(log).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.torbezo.trustaccess.content.file", uri.getAuthority());
        // Runs 10 ms of main looper time so anything posted for that span runs before the URI is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertArrayEquals(Files.readAllBytes(debug.toPath()), read(uri));

        // With the log file deleted, the same button shows the empty_log toast instead of mailing.
        assertTrue(debug.delete());
        log.findViewById(R.id.debug_file).performClick();
        assertEquals(app.getString(R.string.empty_log), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hardwareInfoIsShownSavedMailedAndCollectRegistersTheTerminal() throws Exception {
        // the gateway's form starts with a field that has no name, which the form leaves out
        restartGateway("<REGISTER_MEMBER name=\"owner\"", "<REGISTER_MEMBER type=\"text\" required=\"off\"/><REGISTER_MEMBER name=\"owner\"");
        // The permissions are granted before the login, ahead of any screen that could ask for
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = TestApp.login(gateway, "kim", "Kim#2026");
        main.findViewById(R.id.main_tab_function).performClick();
        // The function tab's grid is filled through the main looper, so the looper is idled before
        // the first child is taken.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.main_gridview);
        // Item 0 of the grid opens hardware info collection.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        HardwareInfoCollectActivity hw = TestApp.open(main, HardwareInfoCollectActivity.class);
        // The hardware code cached in VSGService is what the screen shows as its id.
        String hardId = VSGService.getInstance().getHardwareCodeCacheData();
        assertFalse(hardId.isEmpty());
        assertEquals(hardId, ((TextView) hw.findViewById(R.id.hardware_info_id)).getText().toString());
        assertEquals(android.os.Build.MANUFACTURER, ((TextView) hw.findViewById(R.id.hardware_info_manufacturer)).getText().toString());

        hw.findViewById(R.id.hardwareinfo_save).performClick();
        // The CSV is named after the user and saved in the activity's external files dir.
        File csv = new File(hw.getExternalFilesDir(null), "kim.csv");
        assertEquals(String.format(app.getString(R.string.export_csv_success), csv.getPath()), text(awaitDialog()));
        String[] lines = new String(Files.readAllBytes(csv.toPath()), "GB2312").split("\r\n");
        assertTrue(lines[0].startsWith("类型/Type"));
        assertTrue(lines[1].startsWith("1,kim,") && lines[1].contains("," + hardId + ",,,IMEI="));

        hw.findViewById(R.id.hardwareinfo_send).performClick();
        Intent send = shadowOf(hw).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail subject is file_mail_subject filled with the user name.
        assertEquals(String.format(app.getString(R.string.file_mail_subject), "kim"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The attachment read at the URI matches the saved CSV byte for byte.
        assertArrayEquals(Files.readAllBytes(csv.toPath()), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // kim's session asks for the hardware info: collect fetches the gateway's form, and its commit registers the terminal
        hw.findViewById(R.id.hardwareinfo_collect).performClick();
        // Collect opens the registration form built from the gateway's fields.
        TerminalInfoRegisterActivity form = TestApp.open(hw, TerminalInfoRegisterActivity.class);
        // The unnamed field is left out of the form, so the first text_edit found belongs to
        // owner.
        View rows = form.findViewById(R.id.register_info_list);
        ((EditText) rows.findViewById(R.id.text_edit)).setText("Kim Lee");
        // Option 0 of kind and option 0 of use fill the remaining required fields.
        rows.findViewWithTag("kind").findViewById(R.id.radiogroup).findViewById(0).performClick();
        rows.findViewWithTag("use").findViewById(R.id.checkboxgroup).findViewById(0).performClick();
        form.findViewById(R.id.commit_button).performClick();
        // The commit goes to the gateway, so the success toast is awaited.
        TestApp.await(() -> app.getString(R.string.hardware_commit_terminal_info_success).equals(ShadowToast.getTextOfLatestToast()));
        // The gateway now holds a terminal for kim under the hardware id.
        assertTrue(gateway.hasTerminal("kim", hardId));
    }

    @Test
    public void terminalEmulatorRunsTheTypedCommandAndToastsBlankInput() throws Exception {
        // The controller is kept so the activity can be destroyed at the end.
        ActivityController<TerminalEmulatorActivity> controller = Robolectric.buildActivity(TerminalEmulatorActivity.class).setup();
        TerminalEmulatorActivity terminal = controller.get();
        EditText input = terminal.findViewById(R.id.input_text);
        // Input made only of spaces counts as empty.
        input.setText("  ");
        terminal.findViewById(R.id.exec_button).performClick();
        assertEquals(app.getString(R.string.terminal_input_empty), ShadowToast.getTextOfLatestToast());

        input.setText("echo Hello");
        terminal.findViewById(R.id.exec_button).performClick();
        TextView result = terminal.findViewById(R.id.result_textview);
        TextView button = terminal.findViewById(R.id.exec_button);
        // The run is over when the output reads Hello and the button reads start again.
        TestApp.await(() -> result.getText().toString().equals("Hello\n") && button.getText().toString().equals(app.getString(R.string.start)));

        // a script that writes more errors than a pipe holds before its output ends
        File script = File.createTempFile("errors", ".sh");
        // The script writes 100000 x characters to stderr and then done to stdout. The result must
        // end with xdone, so both streams reach the same view, with the error output ahead of
        // done.
        Files.write(script.toPath(), "head -c 100000 /dev/zero | tr '\\0' x >&2\necho done\n".getBytes(StandardCharsets.UTF_8));
        input.setText("sh " + script.getPath());
        button.performClick();
        TestApp.await(() -> result.getText().toString().endsWith("xdone\n") && button.getText().toString().equals(app.getString(R.string.start)));

        // a command still running when the screen closes ends with it
        input.setText("sleep 60");
        button.performClick();
        // The worker thread is private to the activity and is read by reflection.
        Thread worker = ReflectionHelpers.getField(terminal, "mExecShellThread");
        controller.destroy();
        // The join waits at most 10 s, far less than the 60 s sleep, so a thread still alive
        // afterwards means destroying the screen did not end the command.
        worker.join(10000);
        assertFalse(worker.isAlive());
    }
}
