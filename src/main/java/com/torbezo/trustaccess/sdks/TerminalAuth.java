/*
 * Terminal authentication request, sent as message type 19. It builds a HardwareInfoCollector and
 * runs collectHardwareInfo in its constructor. It then passes the device name and assistant info
 * as its two arguments.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;

import com.torbezo.trustaccess.sdks.logic.HardwareInfoCollector;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 终端认证：提交设备名和辅助信息（与 TerminalInfoRequest 相同的采集）。
 */
public class TerminalAuth extends AuthRequest {

    public TerminalAuth(Context context) {
        this.setAuthState(AuthStateManager.AuthState.BEGIN_TO_AUTH);
        this.setRequestCode(MSG_TERMINAL);
        HardwareInfoCollector collector = new HardwareInfoCollector(context);
        collector.collectHardwareInfo();
        this.setParams(new Object[]{collector.getDeviceName(), collector.getAssitantInfo()});
    }
}
