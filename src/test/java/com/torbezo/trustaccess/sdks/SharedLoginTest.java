/*
 * Tests shared login between apps built on the same SDK, with this app's own AuthService answering
 * as the other app's. A package whose one service is AuthService is installed, and a bind for
 * ACTION in that package is routed to a binder taken from StartedServices. VSGService.sharedLogin
 * then asks that binder for a session. Before any login the result is SHARED_LOGIN_FAILED. After a
 * real login the binder, read through the IAuthInfo proxy, reports gateway, port, cookie name and
 * session, and shared login succeeds. A logout with the action then leaves the gateway session on
 * line.
 */
package com.torbezo.trustaccess.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthState;
import com.torbezo.trustaccess.stubs.GatewayServer;
import com.torbezo.trustaccess.stubs.ShadowAuthService;
import com.torbezo.trustaccess.stubs.StartedServices;
import com.torbezo.trustaccess.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared login: AuthService's IAuthInfo binder, reached by a bind on its action as another app built on the SDK
 * binds it, and VSGService.sharedLogin/logout asking that app. Here the other app's AuthService is this one.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedLoginTest {
    /**
     * The action sharedLogin and logout bind by. The bind intent below is registered under it, so
     * both must match.
     */
    private static final String ACTION = "com.torbezo.trustaccess.sdks.AuthService";
    private static final String PEER = "com.example.peer";
    private GatewayServer gateway;
    private Application app;

    @Before
    public void start() throws Exception {
        gateway = GatewayServer.startDefault();
        app = RuntimeEnvironment.getApplication();
        VSGService.getInstance().initContext(app);
        TestApp.freshAuthState();
    }

    @After
    public void stop() {
        TestApp.freshAuthState();
        StartedServices.clear();
        gateway.stop();
    }

    private static AuthState sharedLogin(Application app) throws Exception {
        // The state is cleared first, so the wait below ends on this call's answer and not on a
        // state left by an earlier login.
        AuthStateManager.getStateManager().clearAuthState();
        VSGService.getInstance().sharedLogin(app, ACTION);
        // The wait ends at the first state other than NO_START, which is the answer sharedLogin
        // writes.
        TestApp.await(() -> AuthStateManager.getStateManager().getAuthState() != AuthState.NO_START);
        return AuthStateManager.getStateManager().getAuthState();
    }

    @Test
    public void theBinderTellsTheSessionAndSharedLoginFollowsTheAppOnLine() throws Exception {
        // the other app, with the SDK's AuthService, started by the bind
        PackageInfo peer = new PackageInfo();
        peer.packageName = PEER;
        peer.applicationInfo = new ApplicationInfo();
        peer.applicationInfo.packageName = PEER;
        ServiceInfo service = new ServiceInfo();
        service.name = AuthService.class.getName();
        service.packageName = PEER;
        service.applicationInfo = peer.applicationInfo;
        peer.services = new ServiceInfo[]{service};
        // The bind can only resolve to a package the package manager knows, with the service
        // listed, so the package is installed first.
        shadowOf(app.getPackageManager()).installPackage(peer);
        Intent bind = new Intent(ACTION).setPackage(PEER);
        ComponentName component = new ComponentName(PEER, AuthService.class.getName());
        // The binder is made once by binding the component directly. It is then registered for the
        // action-and-package intent, so sharedLogin's bind receives this same binder.
        IBinder binder = StartedServices.bind(new Intent(bind).setComponent(component));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);

        // No one is logged in yet, so the binder has no session to give and shared login fails.
        assertEquals(AuthState.SHARED_LOGIN_FAILED, sharedLogin(app));

        LoginActivity login = TestApp.connect(gateway);
        TestApp.typeLogin(login, "alice", "Alice#2026");
        TestApp.nextStarted(login);
        // read across the binder as another process reads it
        IAuthInfo remote = new IAuthInfo.AuthInfoStub.AuthInfoProxy(binder);
        String session = ReflectionHelpers.getStaticField(ShadowAuthService.class, "sessionValue");
        assertTrue(remote.isAppAuthSucceed());
        assertEquals("127.0.0.1", remote.getAppGateway());
        assertEquals(gateway.getPort(), remote.getAppPort());
        assertEquals(GatewayServer.COOKIE, remote.getAppSessionIDName());
        assertEquals(session, remote.getAppCookie());
        assertTrue(remote.getAppUseNc());

        assertEquals(AuthState.SHARED_LOGIN_SUCCESS, sharedLogin(app));
        // logging out while another app is on line leaves the gateway session to it
        VSGService.getInstance().logout(app, ACTION);
        // Logout is done once it has released the binding. The gateway session stays on line
        // because the other app still reports a login.
        TestApp.await(() -> shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(gateway.isOnline(session));
    }
}
