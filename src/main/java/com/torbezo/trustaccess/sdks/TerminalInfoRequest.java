/*
 * Request carrying a terminal description, the device name and assistant info. It gathers them by
 * running a new HardwareInfoCollector synchronously inside the constructor, so creating the
 * request also does the collection work.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.HardwareInfoCollector;

public class TerminalInfoRequest extends AuthRequest {

    /**
     * When loggedIn is true the state becomes the already-logged-in terminal collection state. Otherwise
     * it is plain auth. The request code is 21 either way.
     */
    public TerminalInfoRequest(Context context, String msg, boolean loggedIn) {
        AuthStateManager.AuthState state;
        this.setRequestCode(21);
        if (loggedIn) {
            state = AuthStateManager.AuthState.BEGIN_TO_LOGGINALREADY_TERMINAL_COLLECTINFO;
        } else {
            state = AuthStateManager.AuthState.BEGIN_TO_AUTH;
        }
        this.setAuthState(state);
        HardwareInfoCollector collector = new HardwareInfoCollector(context);
        collector.collectHardwareInfo();
        // A null msg sends the assistant info alone; otherwise msg is appended after a semicolon,
        // so info "a" with msg "b" sends "a;b".
        if (msg == null) {
            this.setParams(new Object[]{
                    collector.getDeviceName(),
                    collector.getAssitantInfo(),
            });
        } else {
            this.setParams(new Object[] {
                    collector.getDeviceName(),
                    (collector.getAssitantInfo() + ";" + msg),
            });
        }
    }
}
