/*
 * Checks that CertInstallerMain refuses a local PKCS#12 install for each bad input and for a name
 * already in use, leaving neither a file nor a database row behind. Each case fills the name and
 * password fields and taps install. The activity finishing is read as success, so every refused
 * case must leave it open. A file is chosen by answering the activity's ACTION_GET_CONTENT request
 * with a file URI, as a picker would.
 */
package com.torbezo.trustaccess.certinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.tools.CertInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/** Installing a local PKCS#12 certificate: the name and password rules, the p12 check, where it is stored. */
@RunWith(RobolectricTestRunner.class)
public class CertInstallerMainTest {

    @Before
    public void emptyCertFolders() throws Exception {
        // The certificate folders are shared across tests. Without emptying them, a file left by
        // one test would make a name look taken in the next.
        TestApp.emptyCertFolders();
    }

    private CertInstallerMain open(File p12) {
        ActivityController<CertInstallerMain> controller = Robolectric.buildActivity(CertInstallerMain.class).setup();
        CertInstallerMain activity = controller.get();
        // With null no file is chosen, which lets a test try installing with nothing picked.
        if (p12 != null) {
            activity.findViewById(R.id.cert_install_file).performClick();
            // The click must have asked for content with a result. That request is answered with
            // RESULT_OK and the file's URI.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(p12)));
        }
        return activity;
    }

    private boolean install(CertInstallerMain activity, String name, String password) {
        ((EditText) activity.findViewById(R.id.cert_install_name)).setText(name);
        ((EditText) activity.findViewById(R.id.cert_install_password)).setText(password);
        activity.findViewById(R.id.cert_install_button).performClick();
        // The activity finishes only on a successful install, so false means the install was
        // refused.
        return activity.isFinishing();
    }

    private ArrayList<CertInfo> localCerts() {
        VsgDataSource dataSource = new VsgDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        ArrayList<CertInfo> certs = dataSource.getLocalCerts();
        dataSource.close();
        return certs;
    }

    @Test
    public void refusesBadInputAndATakenName() throws Exception {
        // The resource is copied into the app's cache directory, so the picked URI points at a
        // real file path.
        File p12 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.p12");
        try (InputStream in = getClass().getResourceAsStream("/certinstaller/grace.p12")) {
            Files.copy(in, p12.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        assertFalse("no file chosen", install(open(null), "grace", "Secret_1"));
        CertInstallerMain activity = open(p12);
        assertFalse("name with a space", install(activity, "my cert", "Secret_1"));
        assertFalse("password with a quote", install(activity, "grace", "Secret'1"));
        // Secret_2 must fail the p12 check. The taken-name case below reuses Secret_1 and a valid
        // name, so only the name can be the reason it is refused.
        assertFalse("wrong password", install(activity, "grace", "Secret_2"));
        assertFalse(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace").exists());

        // a name a stored SM2 certificate has (a valid install is CertificatesTest's)
        new File(CredentialHelper.LOCAL_SM2_P12_PATH).mkdirs();
        // An empty file under the SM2 folder is enough to make the name taken, even though this
        // p12 would go to the RSA folder. Names are therefore checked across both key types.
        Files.write(new File(CredentialHelper.LOCAL_SM2_P12_PATH, "grace").toPath(), new byte[0]);
        assertFalse("name taken", install(activity, "grace", "Secret_1"));
        assertFalse(new File(CredentialHelper.LOCAL_RSA_P12_PATH, "grace").exists());
        // No refused attempt may leave a row in VsgDataSource's list of local certificates.
        assertTrue(localCerts().isEmpty());
    }
}
