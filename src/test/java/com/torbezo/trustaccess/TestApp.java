package com.torbezo.trustaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.ui.BaseLoginFragment;
import com.torbezo.trustaccess.ui.LoginActivity;
import com.torbezo.trustaccess.ui.MainActivity;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropEditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The steps the job tests share: wait for the app, connect to the gateway stand-in, type a login. */
public final class TestApp {
    private TestApp() {
    }

    /** Runs the main looper and the started services until done, for 10 s at most. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            StartedServices.deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** LoginActivity with the gateway's address and port typed into ConnectFragment, at the first login screen. */
    public static LoginActivity connect(GatewayServer gateway) throws Exception {
        final LoginActivity login = show(LoginActivity.class, null);
        ((VsgDropEditText) login.findViewById(R.id.connect_gateway)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.connect_port)).setText(String.valueOf(gateway.getPort()));
        login.findViewById(R.id.connect_button).performClick();
        await(() -> shown(login) instanceof BaseLoginFragment);
        return login;
    }

    /** Types user and password into BaseLoginFragment and taps login. */
    public static void typeLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.base_login_username).findViewById(R.id.dropview_edit)).setText(user);
        ((EditText) login.findViewById(R.id.base_login_password)).setText(password);
        login.findViewById(R.id.base_login_button).performClick();
    }

    /** The next activity the given one starts, waiting for it. */
    public static Intent nextStarted(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Connects, logs the user in with a password and shows the MainActivity the login opens. */
    public static MainActivity login(GatewayServer gateway, String user, String password) throws Exception {
        LoginActivity login = connect(gateway);
        typeLogin(login, user, password);
        MainActivity main = open(login, MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Shows the activity the given one starts next, which must be of the given class. */
    public static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        Intent next = nextStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return show(type, next);
    }

    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    private static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        shown.add(c);
        return c.get();
    }

    /** Destroys the activities these steps showed: their listeners on the SDK's singletons must not outlive the test. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> c : shown) {
            c.pause().stop().destroy();
        }
        shown.clear();
    }
}
