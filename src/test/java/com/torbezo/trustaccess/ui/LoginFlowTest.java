/*
 * Drives the login screens end to end by typing into them, against a local GatewayServer that
 * TestApp starts before each test and stops after it. One test covers the input checks, a wrong
 * password, the saved user record, the main page's resources and NC tunnels, and logout. Others
 * cover a per-user captcha, a gateway-wide captcha, and a gateway that stops mid-login. Replies
 * arrive from background work, so the steps poll the shared singletons AuthStateManager,
 * VSGService and VpnProfile with TestApp.await rather than asserting at once.
 */
package com.torbezo.trustaccess.ui;

import static com.torbezo.trustaccess.TestApp.await;
import static com.torbezo.trustaccess.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.data.profile.WebResourceInfo;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.TunnelStateManager;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowAuthService;
import com.torbezo.trustaccess.stubs.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

/** ConnectFragment -> BaseLoginFragment -> MainActivity -> logout, typed into the screens, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    /**
     * Reassigned by the gateway-wide captcha test, so stop() always acts on the server running at
     * the end of the test.
     */
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        gateway = TestApp.start();
    }

    @After
    public void stop() {
        // Stops whichever server the field holds at that point, including one a test created
        // itself.
        TestApp.stop(gateway);
    }

    @Test
    public void passwordLoginOpensTheResourcesAndLogoutEndsTheSession() throws Exception {
        final LoginActivity login = TestApp.connect(gateway);
        // TestApp.connect leaves LoginActivity on its login form, with the connected address
        // shown.
        assertEquals("127.0.0.1", ((TextView) login.findViewById(R.id.base_login_gateway)).getText().toString());

        login.findViewById(R.id.base_login_button).performClick();
        // With both fields empty, the username check runs first and its toast is the one shown.
        assertEquals(login.getString(R.string.alert_text_no_input_username), ShadowToast.getTextOfLatestToast());

        // The username field is a compound view; the text goes into its inner dropview_edit
        // EditText.
        EditText user = login.findViewById(R.id.base_login_username).findViewById(R.id.dropview_edit);
        EditText password = login.findViewById(R.id.base_login_password);
        // typed over a name as long as the field takes, which it selects whole on focus
        user.setText("x".repeat(64));
        // Replacing the whole 0..64 range leaves exactly "alice", as typing over a full selection
        // would.
        user.getText().replace(0, 64, "alice");
        login.findViewById(R.id.base_login_button).performClick();
        // With a username but no password, the password toast comes next.
        assertEquals(login.getString(R.string.alert_text_no_input_password), ShadowToast.getTextOfLatestToast());

        // a wrong password: the gateway's message in LoginActivity's error dialog, and OK leaves the form
        password.setText("not-her-password");
        login.findViewById(R.id.base_login_button).performClick();
        // The gateway's reply arrives asynchronously, so this polls until a dialog with an OK
        // button is showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        // The dialog shows the gateway's message text as sent, not a local string.
        assertEquals("wrong user name or password", ((TextView) error.findViewById(R.id.vsg_dialog_text)).getText().toString());
        error.findViewById(R.id.vsg_dialog_ok).performClick();
        // OK moves the auth state to NEED_LOGIN_AGAIN. The form stays shown and no user is online.
        await(() -> AuthStateManager.getStateManager().getAuthState() == AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
        assertTrue(shown(login) instanceof BaseLoginFragment);
        assertFalse(VSGService.getInstance().isUserOnLine());

        password.setText("Alice#2026");
        ((CheckBox) login.findViewById(R.id.base_login_auto_login)).setChecked(true);
        // This time the auto-login box is checked, which the stored record is checked for below.
        login.findViewById(R.id.base_login_button).performClick();
        // A successful login starts MainActivity; TestApp.nextStarted returns that intent.
        Intent next = TestApp.nextStarted(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // stored as AutoConnectActivity reads it back: newest user first, password kept, both boxes
        VsgDataSource data = new VsgDataSource(login).open();
        // Records come back newest first, so index 0 is the one this login just saved.
        VsgDataSource.UserInfo saved = data.getUserInfoByDescendingTime("127.0.0.1").get(0);
        assertEquals("alice", saved.getUsername());
        assertEquals("Alice#2026", saved.getPassword());
        assertTrue(saved.isRemeberPassword() && saved.isAutomaticLogin());
        // The gateway's auth type is recorded as well, alongside the user record.
        assertEquals(VsgDataSource.AuthType.PASSWORD_AUTH, data.getGatewayUsedAuthType("127.0.0.1"));
        data.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling the main looper runs work that MainActivity posted while it was set up, so its
        // grids are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView web = main.findViewById(R.id.web_gridview);
        // getView with a null convertView inflates a fresh first cell from the adapter's data.
        assertEquals("Mail", ((TextView) web.getAdapter().getView(0, null, web).findViewById(R.id.tv_item)).getText().toString());
        // the gateway's resources as the parser keeps them
        VpnProfile profile = VpnProfile.getVpnProfile();
        WebResourceInfo mail = profile.getWebResourceInfos().get(0);
        // The three fields are compared as one list, so a failure shows all of them together.
        assertEquals(List.of("/owa/", "alice.mail", "MailPass#1"), List.of(mail.getUri(), mail.getSsoName(), mail.getSsoPwd()));
        assertEquals("Wiki", profile.getWebvpnResourceInfos().get(0).getName());
        assertEquals("Desktop", profile.getTcpResourceInfos().get(0).getName());
        assertEquals(List.of("office", "lab"), List.of(profile.getNcTunnelInfos().get(0).getName(), profile.getNcTunnelInfos().get(1).getName()));
        assertEquals("10.200.0.11", profile.getVip());
        // alice has NC tunnels: coming from the login starts them once the user consents to the VPN
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The VPN consent request is recorded both as a for-result start and as a plain start, so
        // both queues hold the same intent.
        assertEquals(consent, shadowOf(main).getNextStartedActivity());
        ShadowVpnService.setPrepareResult(null); // the system now has the user's consent
        // Delivering RESULT_OK to MainActivity is what lets it bring the NC tunnels up.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        // with the tunnels up, the NC auto-connect resource opens
        assertEquals("http://intranet.corp.example/Home?Tab=News", TestApp.nextStarted(main).getDataString());
        // A current builder config means the tunnel device was established.
        assertTrue(ShadowVpnServiceBuilder.current() != null);

        // The session id is read by reflection from ShadowAuthService's static field.
        final String session = ReflectionHelpers.getStaticField(ShadowAuthService.class, "sessionValue");
        assertTrue(gateway.isOnline(session));
        // clickMenuItem returns true only when the activity handled the logout item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_logout));
        // This waits until the gateway itself no longer lists the session as online.
        await(() -> !gateway.isOnline(session));
        // the tunnels end with the session: all of them off, the tunnel device closed
        await(() -> ShadowVpnServiceBuilder.current() == null && VpnProfile.getVpnProfile().getNcTunnelInfos().stream()
                .allMatch(t -> t.getTunnelState() == TunnelStateManager.TunnelState.DISABLED));
        assertFalse(VSGService.getInstance().isUserOnLine());
        // After logout the auth state is back to NO_START, not to one of the login-again states.
        assertEquals(AuthStateManager.AuthState.NO_START, AuthStateManager.getStateManager().getAuthState());
        assertTrue(main.isFinishing());
        Intent last = null;
        // getNextStartedActivity removes one intent per call, so the loop leaves last holding the
        // most recent start. For logout, that is LoginActivity.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            last = i;
        }
        assertEquals(LoginActivity.class.getName(), last.getComponent().getClassName());
    }

    @Test
    public void aCaptchaStepIsTypedOnThePasswordPage() throws Exception {
        final LoginActivity login = TestApp.connect(gateway);
        // The gateway gives "bob" a captcha step, so the login goes on to PasswordAuthFragment
        // once the image has been fetched.
        TestApp.typeLogin(login, "bob", "Bob#2026");
        await(() -> shown(login) instanceof PasswordAuthFragment && AuthStateManager.getStateManager().getAuthState()
                == AuthStateManager.AuthState.GET_VERIFICATION_CODE_IMAGE_SUCCESS);
        assertEquals(View.VISIBLE, login.findViewById(R.id.verification_code_group).getVisibility());
        // The captcha image is shown as a GifDrawable.
        assertTrue(((ImageView) login.findViewById(R.id.verification_code_image)).getDrawable() instanceof GifDrawable);
        ((EditText) login.findViewById(R.id.login_username_edit)).setText("bob");
        ((EditText) login.findViewById(R.id.login_password_edit)).setText("Bob#2026");
        login.findViewById(R.id.login_button).performClick();
        // With a username and password but no code, the page refuses with the verification-code
        // toast.
        assertEquals(login.getString(R.string.alert_text_no_input_verification_code), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.verification_code_edit)).setText(gateway.lastCode("captcha", "bob"));
        // The line above fills in the code the gateway last issued to "bob" for the captcha.
        login.findViewById(R.id.login_button).performClick();
        // bob's next step at the gateway is the SMS code
        await(() -> shown(login) instanceof SmsAuthFragment);
    }

    @Test
    public void aGatewayWideCaptchaIsTypedOnThePasswordPage() throws Exception {
        // The default server is stopped so a new one can be started with a changed configuration.
        gateway.stop();
        String data;
        try (InputStream in = GatewayServer.class.getResourceAsStream("/gateway/gateway.xml")) {
            // Switches the gateway's verifycode attribute from 0 to 1 so a captcha is needed. The
            // match includes the leading space and the quotes, so text written any other way is
            // left unchanged and no captcha step appears.
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace(" verifycode=\"0\"", " verifycode=\"1\"");
        }
        // The new server reads the edited configuration from memory and gets a fresh temporary
        // directory.
        gateway = new GatewayServer(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)),
                Files.createTempDirectory("gateway").toFile());
        gateway.start(0);
        final LoginActivity login = TestApp.connect(gateway);
        TestApp.typeLogin(login, "alice", "Alice#2026");
        // The captcha page appears even for "alice", who has no captcha step of her own.
        await(() -> shown(login) instanceof PasswordAuthFragment && AuthStateManager.getStateManager().getAuthState()
                == AuthStateManager.AuthState.GET_VERIFICATION_CODE_IMAGE_SUCCESS);
        ((EditText) login.findViewById(R.id.login_username_edit)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_edit)).setText("Alice#2026");
        ((EditText) login.findViewById(R.id.verification_code_edit)).setText(gateway.lastCode("captcha", "-"));
        // The code filled in above is the one the gateway stored under "-" instead of under a user
        // name.
        login.findViewById(R.id.login_button).performClick();
        // With the gateway-wide code accepted, the login goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), TestApp.nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void aGatewayGoneWhileLoggingInLeadsBackToTheGatewayScreen() throws Exception {
        final LoginActivity login = TestApp.connect(gateway);
        // Stopping the server after connecting means only the login request itself fails.
        gateway.stop();
        TestApp.typeLogin(login, "alice", "Alice#2026");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        // The dialog shows the app's own unreachable-gateway text, since there is no gateway
        // message to show.
        assertEquals(login.getString(R.string.error_unreachable), ((TextView) error.findViewById(R.id.vsg_dialog_text)).getText().toString());
        error.findViewById(R.id.vsg_dialog_ok).performClick();
        await(() -> shown(login) instanceof ConnectFragment);
        // OK returns to ConnectFragment and leaves the state at NEED_SWITCH_SERVER.
        assertEquals(AuthStateManager.AuthState.NEED_SWITCH_SERVER, AuthStateManager.getStateManager().getAuthState());
    }
}
