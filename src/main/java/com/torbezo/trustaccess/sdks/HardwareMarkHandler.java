/*
 * Listener that runs when the hardware mark arrives. It detaches itself from VSGService, stores
 * the mark as the hard id and collects hardware info. It then passes on gatewayHost and
 * gatewayPort, which must be set before the callback fires.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.logic.HardwareInfoCollector;

public class HardwareMarkHandler implements VSGService.getHardwareMarkListener {

    public String gatewayHost;
    public int gatewayPort;

    @Override
    public void getHardwareMarkCallback(String result) {
        VSGService.getInstance().unregisterGetHardwareMarkListener();
        AuthService.setHardId(result);
        HardwareInfoCollector collector = new HardwareInfoCollector(VSGService.getContext());
        collector.collectHardwareInfo();
        AuthService.setGatewayInfo(this.gatewayHost, this.gatewayPort);
    }
}
