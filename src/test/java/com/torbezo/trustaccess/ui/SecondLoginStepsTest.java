/*
 * Drives LoginActivity against a local GatewayServer through the second steps it asks for after
 * the password: a challenge answer, a dynamic token, an SMS code, a forced password change and
 * terminal registration. Each test gets its own gateway from start and hands it back in stop.
 * loginUntil brings the login to the expected fragment, and emptyWrongRight then checks three
 * things: the toast for an empty field, the gateway's error dialog for a wrong answer, and the
 * start of MainActivity for the right one. errorDialogText closes every error dialog it reads, so
 * a later wait sees a new one. Token and SMS codes, passwords and terminal data are read back from
 * the gateway rather than typed from fixed values.
 */
package com.torbezo.trustaccess.ui;

import static com.torbezo.trustaccess.TestApp.await;
import static com.torbezo.trustaccess.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.tools.Utils;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.StartedServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The second login steps the gateway stand-in asks for after the password, typed into LoginActivity's fragments. */
@RunWith(RobolectricTestRunner.class)
public class SecondLoginStepsTest {
    /**
     * Replaced before each test; the tests read codes, passwords and terminal data back from it.
     */
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        // The gateway that this test's connect, typeLogin and code lookups talk to.
        gateway = TestApp.start();
    }

    @After
    public void stop() {
        // Pairs with start: each test's gateway is handed to TestApp.stop when the test ends.
        TestApp.stop(gateway);
    }

    /**
     * Connects, types the user and password, and waits until the shown fragment is of the given
     * step class; the activity is returned still on that step.
     */
    private LoginActivity loginUntil(String user, String password, Class<?> step) throws Exception {
        final LoginActivity login = TestApp.connect(gateway);
        TestApp.typeLogin(login, user, password);
        // isInstance also accepts subclasses of the step. The fragment switch follows the
        // gateway's answer, so it is awaited rather than checked at once.
        await(() -> step.isInstance(shown(login)));
        return login;
    }

    /** Taps the button with nothing typed, then with a wrong answer (the gateway's error, OK stays), then the right one. */
    private void emptyWrongRight(LoginActivity login, int edit, int button, int emptyToast, String wrong, String right) throws Exception {
        // The current step is recorded so the test can later check that a wrong answer leaves the
        // user on it.
        Class<?> step = shown(login).getClass();
        login.findViewById(button).performClick();
        // An empty field only raises a toast, with no dialog, so the dialog read after the next
        // click is the gateway's reply.
        assertEquals(login.getString(emptyToast), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(edit)).setText(wrong);
        login.findViewById(button).performClick();
        // Only the first word of the dialog text is compared, so the rest of the gateway's message
        // may vary; errorDialogText also taps OK to close it.
        assertEquals("wrong", errorDialogText().split(" ")[0]);
        // After OK the same step class must still be shown, so the user can try again.
        assertTrue(step.isInstance(shown(login)));
        ((EditText) login.findViewById(edit)).setText(right);
        login.findViewById(button).performClick();
        // The right answer ends the login, so the next started activity must be MainActivity.
        assertEquals(MainActivity.class.getName(), TestApp.nextStarted(login).getComponent().getClassName());
    }

    /** The error dialog's text; OK closes it. */
    private static String errorDialogText() throws Exception {
        // Waits for a showing dialog that has an OK button, so a toast or a dialog without
        // vsg_dialog_ok is not taken for the error.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.vsg_dialog_ok) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        String text = ((TextView) error.findViewById(R.id.vsg_dialog_text)).getText().toString();
        error.findViewById(R.id.vsg_dialog_ok).performClick();
        // The close is awaited so that a later call waits for a new dialog instead of reading this
        // one again.
        await(() -> !error.isShowing());
        return text;
    }

    @Test
    public void challengeAnswerLogsIn() throws Exception {
        // As this test uses them for carol's challenge, green hill is the wrong answer and blue
        // lake the right one.
        LoginActivity login = loginUntil("carol", "Carol#2026", UserPasswordChallengeAuthFragment.class);
        emptyWrongRight(login, R.id.login_challenge_edit, R.id.login_button, R.string.alert_text_no_input_challenge,
                "green hill", "blue lake");
    }

    @Test
    public void dynamicTokenLogsIn() throws Exception {
        LoginActivity login = loginUntil("dave", "Dave#2026", DynamicTokenAuthFragment.class);
        // The token dave must enter is not fixed, so it is read from the gateway.
        String token = gateway.lastCode("token", "dave");
        // The wrong token is 000000, or 111111 when the real one happens to be 000000, so it
        // always differs from the real token.
        emptyWrongRight(login, R.id.login_token_edit, R.id.login_button, R.string.alert_text_no_input_dynamic_token,
                token.equals("000000") ? "111111" : "000000", token);
    }

    /**
     * Counts the SMS codes the gateway has sent heidi, one codes.txt line each. The trailing space
     * in the prefix keeps users whose names merely start with heidi out of the count.
     */
    private long smsSent() throws Exception {
        return Files.readAllLines(new File(gateway.getStateDir(), "codes.txt").toPath()).stream()
                .filter(l -> l.startsWith("sms heidi ")).count();
    }

    @Test
    public void smsCodeLogsInAndTheCountdownHoldsBackResending() throws Exception {
        LoginActivity login = loginUntil("heidi", "Heidi#2026", SmsAuthFragment.class);
        TextView send = login.findViewById(R.id.send_sms);
        // heidi's gateway lets a code be sent again after 2 s: the button counts down, then offers resending
        send.performClick();
        // The label shows sms_timeout_text filled with 2, the full wait heidi's gateway sets
        // before a code can be resent.
        await(() -> send.getText().toString().equals(String.format(login.getString(R.string.sms_timeout_text), 2)));
        // While the countdown runs the button takes no taps, and that is what holds back a second
        // send.
        assertFalse(send.isClickable());
        // The first tap has sent exactly one code.
        assertEquals(1, smsSent());
        // Once the 2 s are over the button takes taps again and reads resend_sms.
        await(() -> send.isClickable());
        assertEquals(login.getString(R.string.resend_sms), send.getText().toString());
        send.performClick();
        // The resend adds a second codes.txt line and starts the countdown again.
        await(() -> smsSent() == 2 && !send.isClickable());

        // The wrong code is the last code with an x in front, so it can never match; the right one
        // is the last code sent, from the resend.
        emptyWrongRight(login, R.id.login_sms_edit, R.id.login_button, R.string.alert_text_no_input_verification_code,
                "x" + gateway.lastCode("sms", "heidi"), gateway.lastCode("sms", "heidi"));
    }

    @Test
    public void forcedPasswordChangeIsMadeAtTheGatewayAndStored() throws Exception {
        // Connects without loginUntil, because the remember-password box has to be ticked before
        // typing.
        final LoginActivity login = TestApp.connect(gateway);
        ((CheckBox) login.findViewById(R.id.base_login_remember_password)).setChecked(true);
        TestApp.typeLogin(login, "erin", "Erin#2026");
        // erin's first login lands on the forced password change.
        await(() -> shown(login) instanceof FirstLoginModifyPasswordFragment);
        View ok = login.findViewById(R.id.ack_button);
        EditText old = login.findViewById(R.id.old_password_edit);
        EditText fresh = login.findViewById(R.id.new_password_edit);
        EditText confirm = login.findViewById(R.id.ack_password_edit);
        // Each click with a field left empty toasts about the first empty field in form order
        // (old, new, then confirmation), and only that field is filled before the next click.
        ok.performClick();
        assertEquals(login.getString(R.string.alert_text_no_input_oldpassword), ShadowToast.getTextOfLatestToast());
        old.setText("Erin#2026");
        ok.performClick();
        assertEquals(login.getString(R.string.alert_text_no_input_newpassword), ShadowToast.getTextOfLatestToast());
        fresh.setText("Erin#2027");
        ok.performClick();
        assertEquals(login.getString(R.string.alert_text_no_input_confirmassword), ShadowToast.getTextOfLatestToast());
        confirm.setText("Erin#2028");
        ok.performClick();
        // A confirmation that differs from the new password is caught in the app with a toast,
        // before anything is sent.
        assertEquals(login.getString(R.string.multifactor_input_password_not_same), ShadowToast.getTextOfLatestToast());

        confirm.setText("Erin#2027");
        old.setText("not-her-password");
        ok.performClick();
        // A wrong old password reaches the gateway, which answers with an error dialog and keeps
        // her password as it was.
        assertEquals("wrong", errorDialogText().split(" ")[0]);
        assertEquals("Erin#2026", gateway.passwordOf("erin"));

        old.setText("Erin#2026");
        ok.performClick();
        // With the right old password the change goes through and MainActivity opens.
        MainActivity main = TestApp.open(login, MainActivity.class);
        assertEquals("Erin#2027", gateway.passwordOf("erin"));
        VsgDataSource data = new VsgDataSource(login).open();
        assertEquals("Erin#2027", data.getUserInfoByDescendingTime("127.0.0.1").get(0).getPassword());
        data.close();

        // the change is made once: her next login goes straight to her resources
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_logout));
        // Logging out returns to LoginActivity. Waiting for the offline state and the base
        // fragment keeps the new login from running into the logout.
        LoginActivity again = TestApp.open(main, LoginActivity.class);
        await(() -> !VSGService.getInstance().isUserOnLine() && shown(again) instanceof BaseLoginFragment);
        TestApp.typeLogin(again, "erin", "Erin#2027");
        // The new password leads straight to MainActivity, with no change step in between.
        assertEquals(MainActivity.class.getName(), TestApp.nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void terminalIsRegisteredThroughTheFormThenPassesTerminalAuth() throws Exception {
        // Both permissions are granted before login, ahead of any screen that could ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT);
        LoginActivity login = loginUntil("frank", "Frank#2026", CommitTerminalInfoFragment.class);
        // The notice text comes from the gateway's reply for frank.
        assertEquals("terminal not registered", ((TextView) login.findViewById(R.id.notice_info)).getText().toString());
        login.findViewById(R.id.commit_button).performClick();
        // The form activity is built from the intent LoginActivity started, so it receives that
        // intent's extras.
        TerminalInfoRegisterActivity form = Robolectric.buildActivity(TerminalInfoRegisterActivity.class,
                TestApp.nextStarted(login)).setup().get();

        // one row per member of the gateway's REGISTER_INFO, tagged with its name
        LinearLayout rows = form.findViewById(R.id.register_info_list);
        // Each row is found by the member name used as its view tag.
        View owner = rows.findViewWithTag("owner");
        View kind = rows.findViewWithTag("kind");
        View site = rows.findViewWithTag("site");
        View use = rows.findViewWithTag("use");
        assertTrue(rows.findViewWithTag("department").findViewById(R.id.text_edit) instanceof EditText);
        assertTrue(rows.findViewWithTag("purpose").findViewById(R.id.text_edit) instanceof EditText);
        // Radio buttons and check boxes use their position in the option list as view id: id 2 in
        // site reads Shenzhen and id 6 in use reads chat.
        assertEquals("Shenzhen", ((RadioButton) site.findViewById(R.id.radiogroup).findViewById(2)).getText().toString());
        assertEquals("chat", ((CheckBox) use.findViewById(R.id.checkboxgroup).findViewById(6)).getText().toString());

        // the required ones, in order, until each is filled in
        View commit = form.findViewById(R.id.commit_button);
        // Missing required fields are expected to be reported one at a time in this order.
        // department and purpose stay empty and the form still commits.
        String[] required = {"owner", "kind", "use"};
        for (String name : required) {
            commit.performClick();
            // The toast is the field's name followed directly by terminalregisterinfo_empty.
            assertEquals(name + form.getString(R.string.terminalregisterinfo_empty), ShadowToast.getTextOfLatestToast());
            if (name.equals("owner")) {
                ((EditText) owner.findViewById(R.id.text_edit)).setText("Frank Li");
            } else if (name.equals("kind")) {
                // Option 1 of kind and option 1 of site send tablet and Shanghai, as the sent info
                // below checks.
                kind.findViewById(R.id.radiogroup).findViewById(1).performClick();
                site.findViewById(R.id.radiogroup).findViewById(1).performClick();
            } else {
                // Options 0 and 4 of use send mail and lab, joined with a semicolon into one
                // value.
                use.findViewById(R.id.checkboxgroup).findViewById(0).performClick();
                use.findViewById(R.id.checkboxgroup).findViewById(4).performClick();
            }
        }
        commit.performClick();
        // A complete form finishes itself, and LoginActivity goes on to MainActivity.
        assertTrue(form.isFinishing());
        assertEquals(MainActivity.class.getName(), TestApp.nextStarted(login).getComponent().getClassName());
        List<String> sent = gateway.terminalInfo("frank");
        // Entry 1 of what frank's terminal sent starts with the device fields (manufacturer first)
        // and ends with the form values, each encoded with Utils.getBase64.
        assertTrue(sent.get(1), sent.get(1).startsWith("manufacturer=") && sent.get(1).endsWith(";owner=" + Utils.getBase64("Frank Li")
                + ";kind=" + Utils.getBase64("tablet") + ";site=" + Utils.getBase64("Shanghai") + ";use=" + Utils.getBase64("mail;lab")));

        // the app started again on this device: the gateway knows the terminal, TerminalAuth passes without the form
        StartedServices.clear();
        // Clearing the started services and the auth state is how the test starts the app again on
        // the same device.
        TestApp.freshAuthState();
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> shown(again) instanceof BaseLoginFragment); // the saved gateway is connected at the start
        TestApp.typeLogin(again, "frank", "Frank#2026");
        assertEquals(MainActivity.class.getName(), TestApp.nextStarted(again).getComponent().getClassName());
        // The base login fragment is still shown, so no terminal step came before MainActivity.
        assertTrue(shown(again) instanceof BaseLoginFragment);
    }
}
