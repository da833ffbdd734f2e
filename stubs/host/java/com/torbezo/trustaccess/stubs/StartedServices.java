// Stand-in for the system's service manager: Robolectric only records startService(); this creates
// each started service once and delivers every start intent to it, as Android does.
package com.torbezo.trustaccess.stubs;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class StartedServices {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private StartedServices() {
    }

    /** Delivers the start intents recorded so far; returns how many. */
    @SuppressWarnings("unchecked")
    public static synchronized int deliver() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        int n = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bind by action, which Robolectric lists with the starts
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = running.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, c);
            }
            c.get().onStartCommand(intent, 0, ++startId);
            n++;
        }
        return n;
    }

    /** A bind with BIND_AUTO_CREATE: creates the service if it isn't running and answers its binder. */
    @SuppressWarnings("unchecked")
    public static synchronized IBinder bind(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = running.get(name);
        if (c == null) {
            c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, c);
        }
        // Android calls onBind only once for equal intents and gives later clients the same
        // binder, but this calls onBind on every bind.
        return c.get().onBind(intent);
    }

    /** The running instance of a service class, or null. */
    public static synchronized <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> c = running.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    /** Forgets the services, and the native stand-ins' state, of the test that ended. */
    public static synchronized void clear() {
        running.clear();
        ShadowAuthService.reset();
        ShadowVpnServiceBuilder.reset();
    }
}
