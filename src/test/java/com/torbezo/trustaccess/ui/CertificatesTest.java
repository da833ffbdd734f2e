package com.torbezo.trustaccess.ui;

import static com.torbezo.trustaccess.TestApp.await;
import static com.torbezo.trustaccess.TestApp.nextStarted;
import static com.torbezo.trustaccess.TestApp.pick;
import static com.torbezo.trustaccess.TestApp.shown;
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
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.tools.CertInfo;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropText;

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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/** Local certificates (install, list, delete, log in) and the external key, typed into the screens, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        TestApp.emptyCertFolders();
        gateway = GatewayServer.startDefault();
        AuthStateManager.getStateManager().clearAuthState();
        // the storage permission the install and external-key screens ask for
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        StartedServices.clear();
        gateway.stop();
    }

    /** Installs grace's p12 under name in the CertInstallerMain that from started; its intent. */
    private static Intent install(Activity from, String name) throws Exception {
        Intent intent = nextStarted(from);
        assertEquals(CertInstallerMain.class.getName(), intent.getComponent().getClassName());
        CertInstallerMain installer = Robolectric.buildActivity(CertInstallerMain.class, intent).setup().get();
        File p12 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.p12");
        try (InputStream in = CertificatesTest.class.getResourceAsStream("/certs/grace.p12")) {
            Files.copy(in, p12.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        installer.findViewById(R.id.cert_install_file).performClick();
        Intent pickFile = shadowOf(installer).getNextStartedActivityForResult().intent;
        assertEquals(pickFile, nextStarted(installer));
        shadowOf(installer).receiveResult(pickFile, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(p12)));
        ((EditText) installer.findViewById(R.id.cert_install_name)).setText(name);
        ((EditText) installer.findViewById(R.id.cert_install_password)).setText("Grace#p12");
        installer.findViewById(R.id.cert_install_button).performClick();
        assertTrue(installer.isFinishing());
        return intent;
    }

    private static ArrayList<CertInfo> localCerts() {
        VsgDataSource data = new VsgDataSource(RuntimeEnvironment.getApplication()).open();
        ArrayList<CertInfo> certs = data.getLocalCerts();
        data.close();
        return certs;
    }

    private static String text(Activity a, int id) {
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
        assertEquals(login.getString(R.string.alert_text_no_input_certificate), ShadowToast.getTextOfLatestToast());
        pick(login.findViewById(R.id.rsa_cert_select), 0);
        install(login, "grace");
        controller.pause().resume();
        assertEquals("grace", text(login, R.id.rsa_cert_select));
        login.findViewById(R.id.login_button).performClick();
        Intent main = nextStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("grace", UserProfile.getUserProfile().getUserName());
        assertTrue(VSGService.getInstance().isUserOnLine());

        // the certificate manager lists it; its local tab installs another
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        while (shadowOf(mainActivity).getNextStartedActivity() != null) {
        }
        assertTrue(shadowOf(mainActivity).clickMenuItem(R.id.main_menu_certificates));
        final CertificatesManagerActivity manager = Robolectric.buildActivity(CertificatesManagerActivity.class,
                nextStarted(mainActivity)).setup().get();
        final ListView list = manager.findViewById(R.id.cert_list);
        await(() -> list.getAdapter().getCount() == 3); // header, grace, footer
        manager.findViewById(R.id.certs_install).performClick();
        Intent installer = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(installer, install(manager, "grace2"));
        shadowOf(manager).receiveResult(installer, Activity.RESULT_OK, null);
        await(() -> list.getAdapter().getCount() == 4);
        assertEquals("grace2", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.manager_cert_item_alias)).getText().toString());

        // delete: nothing ticked does nothing; one ticked and confirmed is gone from folder, password file and table
        Dialog before = ShadowDialog.getLatestDialog();
        manager.findViewById(R.id.certs_delete).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        list.getAdapter().getView(2, null, list).findViewById(R.id.manager_cert_item_selected).performClick();
        manager.findViewById(R.id.certs_delete).performClick();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok).performClick();
        await(() -> list.getAdapter().getCount() == 3);
        assertFalse(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace2").exists());
        assertFalse(new File(CredentialHelper.LOCAL_RSA_P12PASSWORD_PATH, "grace2").exists());
        assertTrue(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace").exists());
        assertEquals(1, localCerts().size());
        assertEquals("grace", localCerts().get(0).getFileName());

        // all ticked
        ((CheckBox) manager.findViewById(R.id.select_all)).performClick();
        manager.findViewById(R.id.certs_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok).performClick();
        await(() -> localCerts().isEmpty() && list.getAdapter().getCount() == 2);
        assertFalse(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace").exists());
    }
}
