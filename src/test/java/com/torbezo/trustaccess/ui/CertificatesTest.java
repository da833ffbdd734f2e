/*
 * Robolectric tests of certificate handling through the real screens: installing a p12 with
 * CertInstallerMain, listing and deleting it in CertificatesManagerActivity, and logging in with
 * local RSA or SM2 certificates or with certificates on the external key after its PIN. Each test
 * starts with empty certificate folders, a new gateway, cleared auth state and the storage
 * permission granted. Teardown logs out any online user and waits until the gateway drops that
 * session, then releases key listeners and stops the gateway. Helpers chain into one path:
 * certStep reaches the certificate step, externalLogin chooses the external list and a certificate
 * and taps login, typePin answers the PIN dialog and waits for the next one, and assertGraceOnline
 * checks the result.
 */
package com.torbezo.trustaccess.ui;

import static com.torbezo.trustaccess.TestApp.await;
import static com.torbezo.trustaccess.TestApp.nextStarted;
import static com.torbezo.trustaccess.TestApp.pick;
import static com.torbezo.trustaccess.TestApp.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.certinstaller.CertInstallerMain;
import com.torbezo.trustaccess.certinstaller.CredentialHelper;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.logic.ExternalKeyManager;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowAuthService;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.tools.CertInfo;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.tools.PublicFun;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialogWaitingBar;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropText;
import com.torbezo.trustaccess.ui.vsgcustom.VsgInputDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** Local certificates (install, list, delete, log in) and the external key, typed into the screens, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {
    /**
     * Started in start and stopped in stop, once per test.
     */
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        // Certificates installed by an earlier test would change list counts and row positions, so
        // the folders are emptied first.
        TestApp.emptyCertFolders();
        gateway = GatewayServer.startDefault();
        // A login left over from an earlier test would skip the screens these tests tap through.
        AuthStateManager.getStateManager().clearAuthState();
        // the storage permission the install and external-key screens ask for
        ShadowEnvironment.addExternalDir("sdcard");
        // Granted on the application shadow, so the screens find the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() throws Exception {
        // grace logs out as MainActivity's logout does, so the next test starts with nobody online
        if (VSGService.getInstance().isUserOnLine()) {
            // Read before logout, so the wait below asks the gateway about this exact session.
            final String session = ReflectionHelpers.getStaticField(ShadowAuthService.class, "sessionValue");
            VSGService.getInstance().logout(RuntimeEnvironment.getApplication(), null);
            TrustaccessProfile.getInstance().setStartAllTunnelsAlready(false);
            await(() -> !gateway.isOnline(session));
        }
        // key results and auth states go to no screen of this test
        ExternalKeyManager.getInstance().unRegister();
        TestApp.freshAuthState();
        StartedServices.clear();
        gateway.stop();
    }

    /** Installs grace's p12 under name in the CertInstallerMain that from started; its intent. */
    private static Intent install(Activity from, String name) throws Exception {
        // The default p12 resource and the password it was exported with.
        return install(from, name, "/certs/grace.p12", "Grace#p12");
    }

    private static Intent install(Activity from, String name, String p12Resource, String password) throws Exception {
        // The screen under test must have started CertInstallerMain next; its intent is returned
        // so callers that started it for a result can feed that result back.
        Intent intent = nextStarted(from);
        assertEquals(CertInstallerMain.class.getName(), intent.getComponent().getClassName());
        CertInstallerMain installer = Robolectric.buildActivity(CertInstallerMain.class, intent).setup().get();
        // The resource is copied to a fixed cache file; REPLACE_EXISTING is needed because one
        // test installs more than once.
        File p12 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.p12");
        try (InputStream in = CertificatesTest.class.getResourceAsStream(p12Resource)) {
            Files.copy(in, p12.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        installer.findViewById(R.id.cert_install_file).performClick();
        // The file picker is started for a result, and it also sits in the started queue, so the
        // assert drains it there as well.
        Intent pickFile = shadowOf(installer).getNextStartedActivityForResult().intent;
        assertEquals(pickFile, nextStarted(installer));
        // Answering the picker with the copied file's Uri plays the part of a user choosing that
        // file.
        shadowOf(installer).receiveResult(pickFile, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(p12)));
        ((EditText) installer.findViewById(R.id.cert_install_name)).setText(name);
        ((EditText) installer.findViewById(R.id.cert_install_password)).setText(password);
        installer.findViewById(R.id.cert_install_button).performClick();
        // A successful install finishes the installer with RESULT_OK; a rejected file or password
        // would keep it open.
        assertTrue(installer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
        return intent;
    }

    /** The login ended in MainActivity (its intent) with grace's session online at this test's gateway. */
    private Intent assertGraceOnline(Activity login) throws Exception {
        // Other activities can be started before MainActivity, so started intents are skipped
        // until MainActivity comes up.
        Intent next;
        do {
            next = nextStarted(login);
        } while (!MainActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals("grace", UserProfile.getUserProfile().getUserName());
        // The gateway must know the session the login produced.
        assertTrue(gateway.isOnline(ReflectionHelpers.getStaticField(ShadowAuthService.class, "sessionValue")));
        return next;
    }

    private static ArrayList<CertInfo> localCerts() {
        // A fresh data source is opened and closed around each read, so the rows come straight
        // from the table.
        VsgDataSource data = new VsgDataSource(RuntimeEnvironment.getApplication()).open();
        ArrayList<CertInfo> certs = data.getLocalCerts();
        data.close();
        return certs;
    }

    private static String text(Activity a, int id) {
        // A drop box's text is the entry it currently shows as chosen.
        return ((VsgDropText) a.findViewById(id)).getText();
    }

    @Test
    public void installLogInWithCertificateThenListAndDelete() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        final LoginActivity login = TestApp.connect(controller, gateway);
        login.findViewById(R.id.base_login_tab_password).performClick();
        TestApp.typeLogin(login, "grace", "Grace#2026");
        await(() -> shown(login) instanceof CertAuthFragment);

        // CertAuthFragment: nothing to choose yet; its install row installs one, which it then offers
        login.findViewById(R.id.login_button).performClick();
        // Tapping login with no certificate chosen only shows this toast and starts nothing.
        assertEquals(login.getString(R.string.alert_text_no_input_certificate), ShadowToast.getTextOfLatestToast());
        // Row 0 of the certificate drop box is the install row; picking it starts
        // CertInstallerMain, which install then drives.
        pick(login.findViewById(R.id.rsa_cert_select), 0);
        install(login, "grace");
        // stored: the file as picked, its password, the table's row
        assertArrayEquals(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.p12").toPath()),
                Files.readAllBytes(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace").toPath()));
        assertEquals("Grace#p12", PublicFun.readFile(CredentialHelper.LOCAL_RSA_P12PASSWORD_PATH + File.separator + "grace"));
        CertInfo stored = localCerts().get(0);
        // Type and password are wrapped in one list, so a single assert checks both.
        assertEquals(List.of(CertInfo.CertType.LOCAL_RSA, "Grace#p12"), List.of(stored.getCertType(), stored.getPassword()));
        // The subject is passed as the failure message, so a failure shows what was stored.
        assertTrue(stored.getSubject(), stored.getSubject().contains("CN=grace"));
        // Pausing and resuming makes the fragment read its list again, and it then shows the new
        // certificate.
        controller.pause().resume();
        assertEquals("grace", text(login, R.id.rsa_cert_select));
        login.findViewById(R.id.login_button).performClick();
        Intent main = assertGraceOnline(login);

        // the certificate manager lists it; its local tab installs another
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Empties the activities MainActivity started on its own, so the next read is the
        // certificate manager.
        while (shadowOf(mainActivity).getNextStartedActivity() != null) {
        }
        assertTrue(shadowOf(mainActivity).clickMenuItem(R.id.main_menu_certificates));
        final CertificatesManagerActivity manager = Robolectric.buildActivity(CertificatesManagerActivity.class,
                nextStarted(mainActivity)).setup().get();
        final ListView list = manager.findViewById(R.id.cert_list);
        await(() -> list.getAdapter().getCount() == 3); // header, grace, footer
        manager.findViewById(R.id.certs_install).performClick();
        Intent installer = shadowOf(manager).getNextStartedActivityForResult().intent;
        // The installer the manager started for a result is the one install drove; its OK result
        // is then fed back so the manager reloads its list.
        assertEquals(installer, install(manager, "grace2"));
        shadowOf(manager).receiveResult(installer, Activity.RESULT_OK, null);
        await(() -> list.getAdapter().getCount() == 4);
        // With header at 0 and footer last, the new certificate is expected at row 2, after the
        // first one.
        assertEquals("grace2", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.manager_cert_item_alias)).getText().toString());

        // delete: nothing ticked does nothing; one ticked and confirmed is gone from folder, password file and table
        Dialog before = ShadowDialog.getLatestDialog();
        manager.findViewById(R.id.certs_delete).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        // Ticks the checkbox of the row at index 2.
        list.getAdapter().getView(2, null, list).findViewById(R.id.manager_cert_item_selected).performClick();
        // the installer left without installing: the rows stay drawn while the list reloads, grace2 stays ticked
        manager.findViewById(R.id.certs_install).performClick();
        shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Straight after a cancelled install the old rows are still drawn, before the reload ends.
        assertEquals(4, list.getAdapter().getCount());
        Object local = ReflectionHelpers.getField(manager, "mLocalCertsFragment");
        // The manager's private loading flag is awaited before deleting, so the delete acts on the
        // reloaded list and the tick still on it.
        await(() -> !ReflectionHelpers.<Boolean>getField(local, "mIsLoading"));
        manager.findViewById(R.id.certs_delete).performClick();
        // A new dialog is the confirmation; OK below confirms it.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok).performClick();
        await(() -> list.getAdapter().getCount() == 3);
        assertFalse(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace2").exists());
        assertFalse(new File(CredentialHelper.LOCAL_RSA_P12PASSWORD_PATH, "grace2").exists());
        assertTrue(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace").exists());
        // Deleting one certificate removes only its row in the table; the other stays.
        assertEquals(1, localCerts().size());
        assertEquals("grace", localCerts().get(0).getFileName());

        // all ticked
        ((CheckBox) manager.findViewById(R.id.select_all)).performClick();
        manager.findViewById(R.id.certs_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok).performClick();
        // Two rows are the header and footer alone.
        await(() -> localCerts().isEmpty() && list.getAdapter().getCount() == 2);
        assertFalse(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace").exists());
    }

    /** grace types her password at a connected LoginActivity; the gateway asks for her certificate. */
    private LoginActivity certStep(ActivityController<LoginActivity> controller) throws Exception {
        final LoginActivity login = TestApp.connect(controller, gateway);
        login.findViewById(R.id.base_login_tab_password).performClick();
        TestApp.typeLogin(login, "grace", "Grace#2026");
        // The password is accepted and the gateway then asks for a certificate, so
        // CertAuthFragment is awaited.
        await(() -> shown(login) instanceof CertAuthFragment);
        return login;
    }

    /** Taps the certificate row showing name in a CertAuthFragment drop box. */
    private static void pickCert(Activity a, int dropId, String name) {
        VsgDropText drop = a.findViewById(dropId);
        ListView list = ReflectionHelpers.getField(drop, "mListView");
        // Rows are matched on the text in their cert_name view, not on adapter items; no match
        // fails with the name that was looked for.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.cert_name)).getText().toString())) {
                pick(drop, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static Dialog awaitDialog(final Dialog after) throws Exception {
        // Waits for a new showing dialog and skips waiting bars and progress dialogs, so the
        // dialog returned is the one the step ends in, such as the PIN prompt or a message.
        await(() -> ShadowDialog.getLatestDialog() != after && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof VsgDialogWaitingBar) && !(ShadowDialog.getLatestDialog() instanceof VsgProgress));
        return ShadowDialog.getLatestDialog();
    }

    /** Picks the external list in CertAuthFragment, taps login and waits for the dialog it ends in. */
    private static Dialog externalLogin(Activity login, int dropId, String cert) throws Exception {
        // Index 1 of the type selector is the external key's list.
        pick(login.findViewById(R.id.cert_type_select), 1);
        pickCert(login, dropId, cert);
        // The dialog shown before the tap is kept so awaitDialog waits for a newer one.
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.login_button).performClick();
        return awaitDialog(before);
    }

    private static Dialog typePin(Dialog pinDialog, String pin) throws Exception {
        // Only the PIN input dialog is accepted here; a message dialog fails the assert.
        assertTrue(pinDialog instanceof VsgInputDialog);
        ((EditText) pinDialog.findViewById(R.id.vsg_input_edit)).setText(pin);
        pinDialog.findViewById(R.id.vsg_dialog_ok).performClick();
        // The dialog that follows the PIN is returned: a new PIN prompt after a wrong PIN, or a
        // message dialog.
        return awaitDialog(pinDialog);
    }

    private static String dialogText(Dialog d) {
        return ((TextView) d.findViewById(R.id.vsg_dialog_text)).getText().toString();
    }

    private static ArrayList<String> externalCertNames() {
        VsgDataSource data = new VsgDataSource(RuntimeEnvironment.getApplication()).open();
        ArrayList<String> names = new ArrayList<>();
        for (CertInfo c : data.getExternalCerts()) {
            names.add(c.getFileName());
        }
        data.close();
        // Sorted, so callers do not depend on the table's row order.
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void externalKeyRefreshPinAndLogin() throws Exception {
        // the certificate manager's external tab: refresh caches the stand-in key's certificates into the list
        final CertificatesManagerActivity manager = Robolectric.buildActivity(CertificatesManagerActivity.class).setup().get();
        manager.findViewById(R.id.tab_external).performClick();
        // The external tab first shows its not-found text, since nothing is cached before refresh.
        await(() -> manager.findViewById(R.id.external_cert_list) != null
                && manager.getString(R.string.can_not_find_external_certificates).equals(((TextView) manager.findViewById(R.id.cert_text2)).getText().toString()));
        final ListView list = manager.findViewById(R.id.external_cert_list);
        manager.findViewById(R.id.certs_refresh).performClick();
        // The two rows checked before the footer are compared after sorting, as their order is not
        // fixed.
        await(() -> list.getAdapter().getCount() == 3); // two certificates and the footer
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.manager_cert_item_alias)).getText().toString());
        }
        java.util.Collections.sort(shown);
        assertEquals(java.util.Arrays.asList("SDKeyCert_RSA_ENC_1_1", "SDKeyCert_RSA_SIGN_1_1"), shown);
        // refreshing again: the result comes on the main thread after the tap has locked the tabs, so they open again
        manager.findViewById(R.id.certs_refresh).performClick();
        // The second refresh's dialog must close, and the local tab must then open, which proves
        // the tabs were unlocked.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        manager.findViewById(R.id.tab_local).performClick();
        await(() -> manager.findViewById(R.id.cert_list_group) != null);

        // CertAuthFragment's external choice: the key is there, a wrong PIN is asked again, the right one logs in
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        LoginActivity login = certStep(controller);
        Dialog pin = externalLogin(login, R.id.rsa_cert_select, "SDKeyCert_RSA_SIGN_1_1");
        pin = typePin(pin, "000000");
        // A wrong PIN brings the input dialog back with the password error text.
        assertEquals(login.getString(R.string.password_error), ((TextView) pin.findViewById(R.id.vsg_error_text)).getText().toString());
        ((EditText) pin.findViewById(R.id.vsg_input_edit)).setText("123456");
        pin.findViewById(R.id.vsg_dialog_ok).performClick();
        assertGraceOnline(login);
    }

    @Test
    public void sdKeyBroadcastRefreshesTheCacheAndMissingOrLockedKeysSayWhy() throws Exception {
        // the key goes in while CertAuthFragment shows its (empty) external list: the list fills
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        final LoginActivity login = certStep(controller);
        pick(login.findViewById(R.id.cert_type_select), 1);
        // Before the mount broadcast the external list is empty, so nothing is chosen.
        assertEquals("", text(login, R.id.rsa_cert_select));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdkey")));
        // Either of the key's two certificates may be chosen first, so only the common prefix is
        // checked.
        await(() -> text(login, R.id.rsa_cert_select).startsWith("SDKeyCert_RSA_"));
        assertEquals(2, externalCertNames().size());

        File none = Files.createTempDirectory("no-sdkey").toFile();
        // An empty folder as the key path: the certificate is still in the cache, but the login
        // must report that the key is missing.
        System.setProperty("trustaccess.sdkey", none.getPath());
        try {
            assertEquals(login.getString(R.string.sdkey_not_exist), dialogText(externalLogin(login, R.id.rsa_cert_select, "SDKeyCert_RSA_ENC_1_1")));
        } finally {
            System.clearProperty("trustaccess.sdkey");
        }
        // Dismisses that message before trying again with the key back at its default path.
        ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok).performClick();
        Dialog pin = externalLogin(login, R.id.rsa_cert_select, "SDKeyCert_RSA_ENC_1_1");
        // Each of four wrong PINs must bring back the input dialog, because typePin asserts it;
        // the fifth wrong PIN gives the locked message instead.
        for (int i = 0; i < 4; i++) {
            pin = typePin(pin, "000000");
        }
        assertEquals(login.getString(R.string.sdkey_verify_pin_locked), dialogText(typePin(pin, "000000")));
    }

    /**
     * With the SM2 setting the key's signing and encryption certificates go in pairs: choosing one
     * chooses its partner, and the pair logs in. (The key's SM2 containers hold grace's certificate:
     * what is tested is the pairing.)
     */
    @Test
    public void sm2ExternalCertificatesArePickedInPairs() throws Exception {
        File key = Files.createTempDirectory("sdkey").toFile();
        // The PIN file comes from its own resource, and all four SM2 containers are copies of the
        // one signing resource.
        for (String name : new String[]{"PIN", "SM2_SIGN_1_1", "SM2_ENC_1_1", "SM2_SIGN_1_2", "SM2_ENC_1_2"}) {
            try (InputStream in = getClass().getResourceAsStream(name.equals("PIN") ? "/sdkey/PIN" : "/sdkey/RSA_SIGN_1_1")) {
                Files.copy(in, new File(key, name).toPath());
            }
        }
        System.setProperty("trustaccess.sdkey", key.getPath());
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdkey")));
            // Four certificates: the PIN file is not counted as one.
            await(() -> externalCertNames().size() == 4);
            // The SM2 setting is switched on before the login screen is built, so CertAuthFragment
            // shows separate signing and encryption drop boxes.
            PreferenceKeyConfig.setGuoMiStandard(RuntimeEnvironment.getApplication(), true);
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
            LoginActivity login = certStep(controller);
            pick(login.findViewById(R.id.cert_type_select), 1);
            pickCert(login, R.id.sign_cert_select, "SDKeyCert_SM2_SIGN_1_2");
            // Choosing the 1_2 signing certificate must switch the encryption box to its 1_2
            // partner.
            assertEquals("SDKeyCert_SM2_ENC_1_2", text(login, R.id.enc_cert_select));
            pickCert(login, R.id.enc_cert_select, "SDKeyCert_SM2_ENC_1_1");
            // Choosing the 1_1 encryption certificate must switch the signing box back to its 1_1
            // partner.
            assertEquals("SDKeyCert_SM2_SIGN_1_1", text(login, R.id.sign_cert_select));
            assertEquals("SDKeyCert_SM2_ENC_1_1", text(login, R.id.enc_cert_select));

            Dialog before = ShadowDialog.getLatestDialog();
            login.findViewById(R.id.login_button).performClick();
            Dialog pin = awaitDialog(before);
            ((EditText) pin.findViewById(R.id.vsg_input_edit)).setText("123456");
            pin.findViewById(R.id.vsg_dialog_ok).performClick();
            assertGraceOnline(login);
        } finally {
            System.clearProperty("trustaccess.sdkey");
        }
    }

    @Test
    public void baseLoginWithLocalCertificate() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        LoginActivity login = TestApp.connect(controller, gateway);
        login.findViewById(R.id.base_login_tab_cert).performClick();
        login.findViewById(R.id.base_login_button).performClick();
        // As on CertAuthFragment, the base login screen only shows a toast when no certificate is
        // chosen.
        assertEquals(login.getString(R.string.alert_text_no_input_certificate), ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.base_login_install_cert).performClick();
        install(login, "grace");
        // Pausing and resuming makes the screen read its certificates again and choose the new
        // one.
        controller.pause().resume();
        assertEquals("grace", text(login, R.id.base_login_cert_select));
        login.findViewById(R.id.base_login_button).performClick();
        assertGraceOnline(login);
    }

    @Test
    public void baseLoginWithLocalSm2SignAndEncPair() throws Exception {
        PreferenceKeyConfig.setGuoMiStandard(RuntimeEnvironment.getApplication(), true);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        LoginActivity login = TestApp.connect(controller, gateway);
        login.findViewById(R.id.base_login_tab_cert).performClick();
        login.findViewById(R.id.base_login_install_cert).performClick();
        // Both parts of the SM2 pair are installed under their own names with the same password.
        install(login, "gsign", "/certs/grace_sm2_sign.p12", "Grace#sm2");
        login.findViewById(R.id.base_login_install_cert).performClick();
        install(login, "genc", "/certs/grace_sm2_enc.p12", "Grace#sm2");
        for (CertInfo c : localCerts()) {
            assertEquals(CertInfo.CertType.LOCAL_SM2, c.getCertType());
        }
        // With the SM2 setting on, the installed file goes to the SM2 folder.
        assertTrue(new File(CredentialHelper.LOCAL_SM2_P12_PATH, "genc").isFile());
        controller.pause().resume();
        VsgDropText sign = login.findViewById(R.id.base_login_cert_select);
        VsgDropText enc = login.findViewById(R.id.base_login_enc_cert_select);
        // Row order of the two installs is not relied on: the row index is chosen by checking item
        // 0.
        pick(sign, "gsign".equals(((ListView) ReflectionHelpers.getField(sign, "mListView")).getAdapter().getItem(0)) ? 0 : 1);
        pick(enc, "genc".equals(((ListView) ReflectionHelpers.getField(enc, "mListView")).getAdapter().getItem(0)) ? 0 : 1);
        assertEquals("gsign", sign.getText());
        assertEquals("genc", enc.getText());
        login.findViewById(R.id.base_login_button).performClick();
        assertGraceOnline(login);
    }
}
