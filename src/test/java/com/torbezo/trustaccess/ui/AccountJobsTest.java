/*
 * Runs three account tasks end to end through the real screens against a local GatewayServer:
 * changing the password from the settings, resetting a forgotten one with a captcha and an SMS
 * code, and editing and deleting an SSO account. Each test types into fields, clicks buttons and
 * reads toasts, dialogs and views, then checks the server's records of passwords, issued codes and
 * SSO entries directly. Validation is exercised one missing or bad field at a time before the
 * request that should succeed. Helpers log in and out, read a gateway error dialog and fetch fresh
 * codes for the SMS steps.
 */
package com.torbezo.trustaccess.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Objects;

import pl.droidsonroids.gif.GifDrawable;

/** Change password, reset a forgotten password by SMS, SSO accounts: typed into the screens, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        gateway = TestApp.start();
        // the users check for a newer version by hand: no update offer comes between them and the jobs' dialogs
        PreferenceKeyConfig.setAutoCheckSoftwareUpdate(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void stop() {
        TestApp.stop(gateway);
    }

    private static MainActivity loggedIn(LoginActivity login, String user, String password) throws Exception {
        ((CheckBox) login.findViewById(R.id.base_login_remember_password)).setChecked(true);
        TestApp.typeLogin(login, user, password);
        MainActivity main = TestApp.open(login, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes one started intent off the queue, so the loop empties it and later
        // nextStarted or open calls see only what starts afterwards.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the VPN consent for the user's tunnels is left unanswered
        }
        return main;
    }

    /** Logs out from MainActivity's menu; the login screen it goes back to. */
    private static LoginActivity loggedOut(MainActivity main) throws Exception {
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_logout));
        final LoginActivity login = TestApp.open(main, LoginActivity.class);
        // Logging out finishes in the background; the test goes on only once the user is offline
        // and the login fragment shows.
        TestApp.await(() -> !VSGService.getInstance().isUserOnLine() && TestApp.shown(login) instanceof BaseLoginFragment);
        return login;
    }

    private static String gatewayError() throws Exception {
        // Waits for a showing dialog that holds the vsg_dialog_text view, which sets the gateway's
        // error dialog apart from other dialogs.
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_text) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        String text = ((TextView) error.findViewById(R.id.vsg_dialog_text)).getText().toString();
        // Answers the dialog with OK so the screen under it can be used again.
        error.findViewById(R.id.vsg_dialog_ok).performClick();
        return text;
    }

    private static String toastOnClick(Activity a, int button) {
        a.findViewById(button).performClick();
        // ShadowToast keeps only the latest toast, so a click that shows none returns an earlier
        // one; consecutive checks expect different messages, so a missing toast fails them.
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    @Test
    public void changePasswordFromTheSettings() throws Exception {
        MainActivity main = loggedIn(TestApp.connect(gateway), "alice", "Alice#2026");
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_settings));
        MySettingActivity settings = TestApp.open(main, MySettingActivity.class);
        View row = settings.findViewById(R.id.modify_password);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        final PwdChangeActivity change = TestApp.open(settings, PwdChangeActivity.class);

        // The checks come in the screen's order: old password, new password, then whether new and
        // confirm match.
        assertEquals(change.getString(R.string.alert_text_no_input_oldpassword), toastOnClick(change, R.id.login_confirm));
        type(change, R.id.oldpassword, "Alice#2026");
        assertEquals(change.getString(R.string.alert_text_no_input_newpassword), toastOnClick(change, R.id.login_confirm));
        type(change, R.id.newpassword, "Alice#2027");
        type(change, R.id.confirmpassword, "Alice#2028");
        assertEquals(change.getString(R.string.multifactor_input_password_not_same), toastOnClick(change, R.id.login_confirm));

        // The wrong old password makes the gateway refuse the change, and the stored password
        // stays the old one.
        type(change, R.id.oldpassword, "not-her-password");
        // typed with a trailing space: the gateway gets it trimmed, and the login saved for later takes what it got
        type(change, R.id.newpassword, "Alice#2027 ");
        type(change, R.id.confirmpassword, "Alice#2027 ");
        change.findViewById(R.id.login_confirm).performClick();
        assertEquals("old password wrong or new password not allowed", gatewayError());
        assertEquals("Alice#2026", gateway.passwordOf("alice"));

        // Only the old password is retyped; new and confirm still hold Alice#2027 with its
        // trailing space, which arrives trimmed both at the gateway and in the saved login for
        // 127.0.0.1.
        type(change, R.id.oldpassword, "Alice#2026");
        change.findViewById(R.id.login_confirm).performClick();
        TestApp.await(change::isFinishing);
        assertEquals(change.getString(R.string.change_password_success_prompt), ShadowToast.getTextOfLatestToast());
        assertEquals("Alice#2027", gateway.passwordOf("alice"));
        VsgDataSource data = new VsgDataSource(change).open();
        assertEquals("Alice#2027", data.getUserInfoByDescendingTime("127.0.0.1").get(0).getPassword());
        data.close();

        // the next login takes the new password, not the old one; the refused one doesn't replace the saved login
        LoginActivity login = loggedOut(main);
        // The old password is refused with the gateway's message, the saved login keeps the new
        // one, and the auth state turns to NEED_LOGIN_AGAIN before the retry with the new
        // password.
        TestApp.typeLogin(login, "alice", "Alice#2026");
        assertEquals("wrong user name or password", gatewayError());
        data = new VsgDataSource(change).open();
        assertEquals("Alice#2027", data.getUserInfoByDescendingTime("127.0.0.1").get(0).getPassword());
        data.close();
        TestApp.await(() -> AuthStateManager.getStateManager().getAuthState() == AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
        TestApp.typeLogin(login, "alice", "Alice#2027");
        assertEquals(MainActivity.class.getName(), TestApp.nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void resetAForgottenPasswordBySms() throws Exception {
        LoginActivity login = TestApp.connect(gateway);
        View link = login.findViewById(R.id.base_login_forget_password);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        final PwdForgetActivity forget = TestApp.open(login, PwdForgetActivity.class);
        final ImageView image = forget.findViewById(R.id.verification_code_image);
        // The captcha image must be loaded from the gateway before any step that sends its code.
        TestApp.await(() -> image.getDrawable() instanceof GifDrawable);
        final TextView info = forget.findViewById(R.id.showinfo);
        Button sms = forget.findViewById(R.id.get_sms_button);

        // step 1: user name, captcha, SMS code
        assertEquals(forget.getString(R.string.forgetpwd_smscode_exceed_time), toastOnClick(forget, R.id.verifyuser_next_button));
        assertEquals(forget.getString(R.string.alert_text_no_input_username), toastOnClick(forget, R.id.get_sms_button));
        // A name with < breaks the user name limit and is refused before any request.
        type(forget, R.id.usernameET, "alice<");
        assertEquals(forget.getString(R.string.username_limit), toastOnClick(forget, R.id.get_sms_button));
        type(forget, R.id.usernameET, "alice");
        assertEquals(forget.getString(R.string.alert_text_no_input_verification_code), toastOnClick(forget, R.id.get_sms_button));
        type(forget, R.id.verifycodeET, "wrong");
        sms.performClick();
        TestApp.await(() -> info.getVisibility() == View.VISIBLE);
        // A wrong captcha goes to the gateway, whose answer appears in the showinfo text.
        assertEquals("wrong verification code", info.getText().toString());

        sendSms(forget);
        assertFalse(sms.isClickable());
        // While counting down, the button can't be clicked and shows sms_timeout_text with its %d
        // turned into a \d+ pattern, so any remaining count of seconds matches.
        assertTrue(sms.getText().toString().matches(forget.getString(R.string.sms_timeout_text).replace("%d", "\\d+")));
        // The notice is followed by the masked phone number in brackets.
        assertEquals(forget.getString(R.string.forgetpwd_sms_send_already) + "[138****0001]", info.getText().toString());
        // the code runs out with the countdown: sending is open again, the code is refused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(sms.isClickable());
        type(forget, R.id.verifycodeSmcET, gateway.lastCode("sms", "alice"));
        assertEquals(forget.getString(R.string.forgetpwd_smscode_exceed_time), toastOnClick(forget, R.id.verifyuser_next_button));

        sendSms(forget);
        type(forget, R.id.verifycodeSmcET, "");
        assertEquals(forget.getString(R.string.forgetpwd_alert_input_verifycode_smc), toastOnClick(forget, R.id.verifyuser_next_button));
        String code = gateway.lastCode("sms", "alice");
        // One more than the issued code, wrapped to six digits, so it is always a different code
        // of the same length: 004217 becomes 004218 and 999999 becomes 000000.
        type(forget, R.id.verifycodeSmcET, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        forget.findViewById(R.id.verifyuser_next_button).performClick();
        TestApp.await(() -> info.getVisibility() == View.VISIBLE);
        assertEquals("wrong code", info.getText().toString());
        type(forget, R.id.verifycodeSmcET, code);
        forget.findViewById(R.id.verifyuser_next_button).performClick();
        final View newPassword = forget.findViewById(R.id.set_newpwd_group);
        TestApp.await(() -> newPassword.getVisibility() == View.VISIBLE);

        // step 2: the new password
        assertEquals(forget.getString(R.string.alert_text_no_input_newpassword), toastOnClick(forget, R.id.set_newpwd_next_button));
        // The blank makes the format invalid, which is only reported once both fields are filled.
        type(forget, R.id.newpassword, "Alice 2027");
        assertEquals(forget.getString(R.string.alert_text_no_input_confirmassword), toastOnClick(forget, R.id.set_newpwd_next_button));
        type(forget, R.id.confirmpassword, "Alice 2027");
        assertEquals(forget.getString(R.string.new_password) + forget.getString(R.string.password_format_invalid),
                toastOnClick(forget, R.id.set_newpwd_next_button));
        type(forget, R.id.newpassword, "Alice#2027");
        type(forget, R.id.confirmpassword, "Alice#2028");
        assertEquals(forget.getString(R.string.multifactor_input_password_not_same), toastOnClick(forget, R.id.set_newpwd_next_button));
        type(forget, R.id.confirmpassword, "Alice#2027");
        forget.findViewById(R.id.set_newpwd_next_button).performClick();
        final View done = forget.findViewById(R.id.set_newpwd_success_group);
        TestApp.await(() -> done.getVisibility() == View.VISIBLE);
        assertEquals(forget.getString(R.string.forgetpwd_sms_reset_success), info.getText().toString());
        assertEquals("Alice#2027", gateway.passwordOf("alice"));
        forget.findViewById(R.id.set_newpwd_success_button).performClick();
        // The success button finishes the reset screen; the login screen under it then logs in
        // with the new password.
        assertTrue(forget.isFinishing());

        TestApp.typeLogin(login, "alice", "Alice#2027");
        assertEquals(MainActivity.class.getName(), TestApp.nextStarted(login).getComponent().getClassName());
    }

    /** A fresh captcha (tapping the image), typed as the gateway issued it, then "get SMS" until the countdown runs. */
    private void sendSms(PwdForgetActivity forget) throws Exception {
        final ImageView image = forget.findViewById(R.id.verification_code_image);
        // The old drawable is kept so the wait ends only when a new captcha image shows, making
        // the gateway's last captcha code the one on screen.
        final Object old = image.getDrawable();
        image.performClick();
        TestApp.await(() -> image.getDrawable() != old);
        type(forget, R.id.verifycodeET, gateway.lastCode("captcha", "-"));
        // Read before the click; Objects.equals copes with no code sent yet, so the wait ends once
        // a new SMS code exists and the code field is enabled.
        final String sent = gateway.lastCode("sms", "alice");
        forget.findViewById(R.id.get_sms_button).performClick();
        TestApp.await(() -> !Objects.equals(gateway.lastCode("sms", "alice"), sent) && forget.findViewById(R.id.verifycodeSmcET).isEnabled());
    }

    @Test
    public void ssoAccountsModifiedAndDeleted() throws Exception {
        MainActivity main = loggedIn(TestApp.connect(gateway), "henry", "Henry#2026");
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_sso));
        // henry has no SSO accounts, so the list shows its notice.
        assertEquals(View.VISIBLE, TestApp.open(main, SSOListActivity.class).findViewById(R.id.sso_notice).getVisibility());

        main = loggedIn(loggedOut(main), "alice", "Alice#2026");
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_sso));
        // Built through a controller kept for later, so the list can be taken through pause, stop
        // and resume after each edit.
        ActivityController<SSOListActivity> listScreen = Robolectric.buildActivity(SSOListActivity.class, TestApp.nextStarted(main)).setup();
        SSOListActivity list = listScreen.get();
        assertEquals(View.GONE, list.findViewById(R.id.sso_notice).getVisibility());
        ListView rows = list.findViewById(R.id.sso_list);
        assertEquals(1, rows.getAdapter().getCount());
        // alice has one SSO account, Mail, whose row opens SSOActivity filled with its name and
        // password.
        assertEquals("Mail", rows.getAdapter().getItem(0));

        final SSOActivity modify = openRow(list);
        assertEquals("alice.mail", ((EditText) modify.findViewById(R.id.sso_username)).getText().toString());
        assertEquals("MailPass#1", ((EditText) modify.findViewById(R.id.sso_password)).getText().toString());
        type(modify, R.id.sso_username, "");
        assertEquals(modify.getString(R.string.alert_text_no_input_username), toastOnClick(modify, R.id.sso_moidfy));
        type(modify, R.id.sso_username, "alice.m2");
        type(modify, R.id.sso_password, "");
        assertEquals(modify.getString(R.string.alert_text_no_input_password), toastOnClick(modify, R.id.sso_moidfy));
        type(modify, R.id.sso_password, "MailPass#2");
        modify.findViewById(R.id.sso_moidfy).performClick();
        TestApp.await(() -> modify.getString(R.string.modify_sso_success).equals(ShadowToast.getTextOfLatestToast()));
        // The gateway's record for alice's SSO entry 1 now holds the new name and password.
        assertEquals("alice.m2 MailPass#2", String.join(" ", gateway.ssoOf("alice", "1")));
        modify.finish();
        // After this full stop and resume, the row opened next carries the edited name.
        listScreen.pause().stop().restart().start().resume();

        final SSOActivity delete = openRow(list);
        assertEquals("alice.m2", ((EditText) delete.findViewById(R.id.sso_username)).getText().toString());
        delete.findViewById(R.id.sso_delete).performClick();
        TestApp.await(() -> delete.getString(R.string.delete_sso_success).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(gateway.ssoOf("alice", "1"));
        // Deleting removes the gateway entry and clears the name field on the screen.
        assertEquals("", ((EditText) delete.findViewById(R.id.sso_username)).getText().toString());
        delete.finish();
        listScreen.pause().stop().restart().start().resume();
        // After the list resumes, the row still opens, but with an empty user name extra.
        assertEquals("", openRow(list).getIntent().getStringExtra(SSOActivity.KEY_SSO_USER_NAME));
    }

    private static SSOActivity openRow(SSOListActivity list) throws Exception {
        ListView rows = list.findViewById(R.id.sso_list);
        // Clicks the first row with its own view, as a tap would; position and id are both 0.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return TestApp.open(list, SSOActivity.class);
    }
}
