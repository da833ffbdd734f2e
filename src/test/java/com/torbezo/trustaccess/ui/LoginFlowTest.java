package com.torbezo.trustaccess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.VenustechTunnelService;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowAuthService;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** ConnectFragment -> BaseLoginFragment -> MainActivity -> logout, typed into the screens, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        gateway = GatewayServer.startDefault();
        VSGService.getInstance().initContext(RuntimeEnvironment.getApplication());
        AuthStateManager.getStateManager().clearAuthState();
    }

    @After
    public void stop() {
        StartedServices.clear();
        gateway.stop();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            StartedServices.deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void passwordLoginOpensTheResourcesAndLogoutEndsTheSession() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(shown(login) instanceof ConnectFragment);
        ((VsgDropEditText) login.findViewById(R.id.connect_gateway)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.connect_port)).setText(String.valueOf(gateway.getPort()));
        login.findViewById(R.id.connect_button).performClick();
        await(() -> shown(login) instanceof BaseLoginFragment);
        assertEquals("127.0.0.1", ((TextView) login.findViewById(R.id.base_login_gateway)).getText().toString());

        login.findViewById(R.id.base_login_button).performClick();
        assertEquals(login.getString(R.string.alert_text_no_input_username), ShadowToast.getTextOfLatestToast());

        EditText user = login.findViewById(R.id.base_login_username).findViewById(R.id.dropview_edit);
        EditText password = login.findViewById(R.id.base_login_password);
        user.setText("alice");
        login.findViewById(R.id.base_login_button).performClick();
        assertEquals(login.getString(R.string.alert_text_no_input_password), ShadowToast.getTextOfLatestToast());

        // a wrong password: the gateway's message in LoginActivity's error dialog, and OK leaves the form
        password.setText("not-her-password");
        login.findViewById(R.id.base_login_button).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("wrong user name or password", ((TextView) error.findViewById(R.id.vsg_dialog_text)).getText().toString());
        error.findViewById(R.id.vsg_dialog_ok).performClick();
        await(() -> AuthStateManager.getStateManager().getAuthState() == AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
        assertTrue(shown(login) instanceof BaseLoginFragment);

        password.setText("Alice#2026");
        ((CheckBox) login.findViewById(R.id.base_login_auto_login)).setChecked(true);
        login.findViewById(R.id.base_login_button).performClick();
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        // stored as AutoConnectActivity reads it back: newest user first, password kept, both boxes
        VsgDataSource data = new VsgDataSource(login).open();
        VsgDataSource.UserInfo saved = data.getUserInfoByDescendingTime("127.0.0.1").get(0);
        assertEquals("alice", saved.getUsername());
        assertEquals("Alice#2026", saved.getPassword());
        assertTrue(saved.isRemeberPassword() && saved.isAutomaticLogin());
        assertEquals(VsgDataSource.AuthType.PASSWORD_AUTH, data.getGatewayUsedAuthType("127.0.0.1"));
        data.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView web = main.findViewById(R.id.web_gridview);
        assertEquals("Mail", ((TextView) web.getAdapter().getView(0, null, web).findViewById(R.id.tv_item)).getText().toString());
        // alice has NC tunnels: coming from the login starts them once the user consents to the VPN
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(consent, shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        await(() -> StartedServices.get(VenustechTunnelService.class) != null);

        final String session = ReflectionHelpers.getStaticField(ShadowAuthService.class, "sessionValue");
        assertTrue(gateway.isOnline(session));
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_logout));
        await(() -> !gateway.isOnline(session));
        assertFalse(VSGService.getInstance().isUserOnLine());
        assertTrue(main.isFinishing());
        Intent last = null;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            last = i;
        }
        assertEquals(LoginActivity.class.getName(), last.getComponent().getClassName());
    }
}
