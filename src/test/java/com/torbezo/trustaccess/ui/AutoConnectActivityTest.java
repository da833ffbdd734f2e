package com.torbezo.trustaccess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.logic.ExternalKeyManager;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowAuthService;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.tools.CertInfo.CertType;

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

/** AutoConnectActivity's silent certificate login with the certificate on the external key (stand-in SD key, PIN 123456). */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectActivityTest {
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        gateway = GatewayServer.startDefault();
        VSGService.getInstance().initContext(RuntimeEnvironment.getApplication());
        TestApp.freshAuthState();
    }

    @After
    public void stop() {
        TestApp.freshAuthState();
        StartedServices.clear();
        gateway.stop();
    }

    @Test
    public void externalKeyCertificateLogsInSilentlyAfterThePin() throws Exception {
        TestApp.connect(gateway);
        final VsgDataSource data = new VsgDataSource(RuntimeEnvironment.getApplication()).open();
        ExternalKeyManager.getInstance().cacheCerts();
        TestApp.await(() -> data.getExternalCerts().size() == 2);
        // no screen saves an external certificate as the login choice (BaseLoginFragment lists the local ones): saved here
        data.updateCertUseTable(CertType.EXTERNAL_RSA_SIGN, "SDKeyCert_RSA_SIGN_1_1", null, true);
        data.refreshGatewayUsedAuthType("127.0.0.1", VsgDataSource.AuthType.CERT_AUTH);
        data.close();

        ActivityController<AutoConnectActivity> controller = Robolectric.buildActivity(AutoConnectActivity.class).setup();
        AutoConnectActivity auto = controller.get();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.vsg_input_edit) != null);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.vsg_input_edit)).setText("123456");
        pin.findViewById(R.id.vsg_dialog_ok).performClick();

        // on line as grace, then the VPN consent for her tunnel
        TestApp.nextStarted(auto);
        assertEquals("grace", UserProfile.getUserProfile().getUserName());
        assertTrue(gateway.isOnline(ReflectionHelpers.getStaticField(ShadowAuthService.class, "sessionValue")));
        controller.pause().stop().destroy();
    }
}
