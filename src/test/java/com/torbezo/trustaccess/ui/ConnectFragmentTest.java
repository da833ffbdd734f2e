/*
 * Robolectric tests of ConnectFragment inside LoginActivity. A successful connect is saved in the
 * data source; on the next start the saved gateway is filled in and connected to, and back on the
 * connect screen the gateway sits in the drop list, where deleting asks first and removes it from
 * the list and the table. Empty, malformed, out-of-range, unresolvable or unreachable input each
 * show their own toast, and the screen stays on ConnectFragment. TestApp.start and TestApp.stop
 * bracket each test with a running gateway.
 */
package com.torbezo.trustaccess.ui;

import static com.torbezo.trustaccess.TestApp.await;
import static com.torbezo.trustaccess.TestApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.TestApp;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.stubs.GatewayServer;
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

import java.net.InetAddress;
import java.net.ServerSocket;

/** ConnectFragment: the gateway typed in is reached and kept in the drop list; its checks and failures show their messages. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
    private GatewayServer gateway;

    @Before
    public void start() throws Exception {
        // The gateway every test connects to; stop shuts it down.
        gateway = TestApp.start();
    }

    @After
    public void stop() {
        TestApp.stop(gateway);
    }

    @Test
    public void connectSavesTheGatewayForTheDropListWhichDeletesItAfterAsking() throws Exception {
        TestApp.connect(gateway);
        VsgDataSource data = new VsgDataSource(RuntimeEnvironment.getApplication()).open();
        // Servers are read newest first, so index 0 is the one just saved, and its port must
        // match.
        assertEquals(gateway.getPort(), data.getServerInfoByDescendingTime().get(0).getPort());

        // next start: the saved gateway is filled in and connected to; back to the gateway screen shows it in the list
        StartedServices.clear();
        TestApp.freshAuthState();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a gateway saved, the start moves on to BaseLoginFragment without the connect
        // screen.
        await(() -> shown(login) instanceof BaseLoginFragment);
        assertEquals("127.0.0.1", ((TextView) login.findViewById(R.id.base_login_gateway)).getText().toString());
        // The back key returns from the login screen to ConnectFragment.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> shown(login) instanceof ConnectFragment);
        VsgDropEditText gw = login.findViewById(R.id.connect_gateway);
        BaseAdapter list = gw.getAdapter();
        assertEquals(1, list.getCount());
        // getView needs a parent, so a plain FrameLayout is given; the row's text shows the saved
        // host.
        View row = list.getView(0, null, new FrameLayout(login));
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.item_text)).getText().toString());

        row.findViewById(R.id.item_delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.delete_gateway_alert, "127.0.0.1"),
                ((TextView) ask.findViewById(R.id.vsg_dialog_text)).getText().toString());
        ask.findViewById(R.id.vsg_dialog_ok).performClick();
        // The confirmed delete empties the list, clears the field and removes the table row.
        assertEquals(0, list.getCount());
        assertEquals("", gw.getText());
        assertTrue(data.getServerInfoByDescendingTime().isEmpty());
        data.close();
    }

    @Test
    public void checksAndConnectFailuresShowTheirMessages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int closed;
        // The port is bound and then closed when the try block ends, so nothing is listening there
        // for the unreachable case.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // Each case is host, port and expected message id. A blank host is empty input; an
        // underscore name and the octet 300 are invalid hosts; 70000 is above 65535; the .invalid
        // domain never resolves; the closed port is unreachable.
        Object[][] cases = {
                {" ", "443", R.string.alert_text_no_input_gateway},
                {"gw_1", "443", R.string.alert_text_invalid_gateway},
                {"300.1.2.3", "443", R.string.alert_text_invalid_gateway},
                {"127.0.0.1", "70000", R.string.alert_text_invalid_port},
                {"vpn.example.invalid", "443", R.string.connect_parsedomain_failed},
                {"127.0.0.1", String.valueOf(closed), R.string.connect_gateway_unreachable},
        };
        for (Object[] c : cases) {
            // Toasts are reset so the await cannot match the previous case's message.
            ShadowToast.reset();
            ((VsgDropEditText) login.findViewById(R.id.connect_gateway)).setText((String) c[0]);
            ((EditText) login.findViewById(R.id.connect_port)).setText((String) c[1]);
            login.findViewById(R.id.connect_button).performClick();
            String expected = login.getString((Integer) c[2]);
            await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
            // A failed check or connect must leave the user on ConnectFragment.
            assertTrue(shown(login) instanceof ConnectFragment);
        }
    }
}
