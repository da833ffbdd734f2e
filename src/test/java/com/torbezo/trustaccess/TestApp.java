package com.torbezo.trustaccess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.ui.BaseLoginFragment;
import com.torbezo.trustaccess.ui.LoginActivity;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropEditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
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

    /** Logs out a session the test left on line: the app's singletons outlive a Robolectric test. */
    public static void logoutIfOnline() throws Exception {
        if (VSGService.getInstance().isUserOnLine()) {
            VSGService.getInstance().logout(RuntimeEnvironment.getApplication(), null);
            await(() -> AuthStateManager.getStateManager().getAuthState() == AuthStateManager.AuthState.NO_START);
        }
    }

    /** The next activity the given one starts, waiting for it. */
    public static Intent nextStarted(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
