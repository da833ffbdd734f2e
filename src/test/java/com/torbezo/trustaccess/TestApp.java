package com.torbezo.trustaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.certinstaller.CredentialHelper;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.ui.BaseLoginFragment;
import com.torbezo.trustaccess.ui.LoginActivity;
import com.torbezo.trustaccess.ui.MainActivity;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropEditText;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/** The steps the job tests share: wait for the app, connect to the gateway stand-in, type a login. */
public final class TestApp {
    /**
     * Static steps only; it is never instantiated.
     */
    private TestApp() {
    }

    /** Runs the main looper and the started services until done, for 10 s at most. */
    public static void await(Callable<Boolean> done) throws Exception {
        // A fixed deadline: 10 s from the call, however many rounds pass.
        long end = System.currentTimeMillis() + 10000;
        // If done is already true, the call returns at once without running anything.
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the started services and then the main looper, as either can queue
            // work for the other. The 10 ms sleep gives other threads time to move on.
            StartedServices.deliver();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The gateway stand-in started and the app off line, as at a new start of the app's process. */
    public static GatewayServer start() throws Exception {
        GatewayServer gateway = GatewayServer.startDefault();
        // A new manager is made before initContext and the first screen, so neither hears an
        // earlier test's states.
        freshAuthState();
        VSGService.getInstance().initContext(RuntimeEnvironment.getApplication());
        AuthStateManager.getStateManager().clearAuthState();
        return gateway;
    }

    /** Stops the services and the gateway stand-in, and leaves the next test a fresh auth state. */
    public static void stop(GatewayServer gateway) {
        // Services go first, then the auth state, and only then the gateway they talk to.
        StartedServices.clear();
        freshAuthState();
        gateway.stop();
    }

    /**
     * A new AuthStateManager, as a new app process has: an earlier test's screens no longer listen
     * to it and its user is off line (call before the test's first screen, and after a test that
     * leaves its user logged in, so later tests start off line). The application, which registered
     * itself at its start, listens to the new one as it would in the new process.
     */
    public static void freshAuthState() {
        // The field is named by string, in its exact spelling; renaming it in AuthStateManager
        // breaks this at run time, not at compile time.
        AuthStateManager old = ReflectionHelpers.getStaticField(AuthStateManager.class, "mSignleInstance");
        // With the field null, the next getStateManager() call makes the new instance.
        ReflectionHelpers.setStaticField(AuthStateManager.class, "mSignleInstance", null);
        Object app = RuntimeEnvironment.getApplication();
        // Only the application is carried over, and only if it was listening to the old manager.
        // The listeners of earlier screens are dropped on purpose.
        if (old != null && ReflectionHelpers.<Set<?>>getField(old, "mUserStateListeners").contains(app)) {
            AuthStateManager.getStateManager().registerUserStateListener((AuthStateManager.UserStateListener) app);
        }
    }

    public static Fragment shown(LoginActivity login) {
        // Null when no fragment is in the container.
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** LoginActivity with the gateway's address and port typed into ConnectFragment, at the first login screen. */
    public static LoginActivity connect(GatewayServer gateway) throws Exception {
        return connect(Robolectric.buildActivity(LoginActivity.class), gateway);
    }

    /** As connect, on a LoginActivity whose controller the test keeps (to pause and resume it around another screen). */
    public static LoginActivity connect(ActivityController<LoginActivity> controller, GatewayServer gateway) throws Exception {
        // Kept in shown, so closeAll destroys this activity too.
        final LoginActivity login = controller.setup().get();
        shown.add(controller);
        ((VsgDropEditText) login.findViewById(R.id.connect_gateway)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.connect_port)).setText(String.valueOf(gateway.getPort()));
        // The next fragment appears only after a round trip to the gateway, hence the await.
        login.findViewById(R.id.connect_button).performClick();
        await(() -> shown(login) instanceof BaseLoginFragment);
        return login;
    }

    /** Types user and password into BaseLoginFragment and taps login. */
    public static void typeLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.base_login_username).findViewById(R.id.dropview_edit)).setText(user);
        ((EditText) login.findViewById(R.id.base_login_password)).setText(password);
        // Does not wait: callers wait for the result themselves, for example with nextStarted.
        login.findViewById(R.id.base_login_button).performClick();
    }

    /** Opens a VsgDropText's list and taps the row at position. */
    public static void pick(VsgDropText drop, int position) {
        drop.findViewById(R.id.drop_click).performClick();
        // mListView is read by reflection after the open click; the name must match the field.
        ListView list = ReflectionHelpers.getField(drop, "mListView");
        // Builds a new row view (convertView is null) and sends it a touch-down before the item
        // click. The position doubles as the row id.
        View row = list.getAdapter().getView(position, null, list);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        list.performItemClick(row, position, position);
    }

    /** Empties the certificate folders: CredentialHelper's paths are fixed when the class loads, so they outlive a test. */
    public static void emptyCertFolders() throws Exception {
        // CERT_PATH is the root; the root is removed too, not only what it holds.
        File certs = new File(CredentialHelper.CERT_PATH);
        if (certs.exists()) {
            try (Stream<Path> paths = Files.walk(certs.toPath())) {
                // Reverse order deletes children before their folder, because File.delete fails on
                // a folder that is not empty. For example, certs/rsa/x comes before certs/rsa, and
                // that before certs.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** The next activity the given one starts, waiting for it. */
    public static Intent nextStarted(Activity from) throws Exception {
        // A one-element array, so the lambda can hand the intent out.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the wait keeps the first one it
        // sees.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The next activity the controller's activity starts; a phone destroys the activity once it has
     * finished, and it then hears no more states: null when it finished first.
     */
    public static Intent nextStartedAlive(ActivityController<? extends Activity> controller) throws Exception {
        Activity a = controller.get();
        await(() -> {
            // A finishing activity is driven to destroyed, as a phone would do; isDestroyed then
            // ends the wait.
            if (a.isFinishing() && !a.isDestroyed()) {
                controller.pause().stop().destroy();
            }
            // peek rather than get, so the intent is still there for the line below.
            return a.isDestroyed() || shadowOf(a).peekNextStartedActivity() != null;
        });
        // Null when the activity was destroyed before it started anything.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Connects, logs the user in with a password and shows the MainActivity the login opens. */
    public static MainActivity login(GatewayServer gateway, String user, String password) throws Exception {
        LoginActivity login = connect(gateway);
        typeLogin(login, user, password);
        MainActivity main = open(login, MainActivity.class);
        // Runs the work MainActivity posted during setup before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Shows the activity the given one starts next, which must be of the given class. */
    public static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
        Intent next = nextStarted(from);
        // Fails if the login opened another screen, such as an error or consent screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return show(type, next);
    }

    /**
     * Static, so it is shared across tests until closeAll clears it. connect and show both add to
     * it.
     */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    private static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        shown.add(c);
        return c.get();
    }

    /** Destroys the activities these steps showed: their listeners on the SDK's singletons must not outlive the test. */
    public static void closeAll() {
        for (ActivityController<? extends Activity> c : shown) {
            // pause, stop, destroy: the lifecycle order a phone uses.
            c.pause().stop().destroy();
        }
        shown.clear();
    }
}
