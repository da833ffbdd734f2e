// Stand-in for the IPsec native library behind VenustechTunnelService (charon): a Robolectric shadow
// that negotiates each NC tunnel of the current VpnProfile with the gateway stand-in, drives the
// BuilderAdapter the way charon does (MTU first, address, routes, DNS, establish) and reports status.
package com.torbezo.trustaccess.stubs;

import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
import com.torbezo.trustaccess.sdks.data.profile.SecureRouteInfoItem;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.VenustechTunnelService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

@Implements(value = VenustechTunnelService.class, isInAndroidSdk = false)
public class ShadowVenustechTunnelService extends ShadowVpnService {
    static final int MTU = 1400;
    private static final int TS_UNREACHED = 0x01;
    private static final int TS_IKE_ERROR = 0x03;
    private static final int TS_CONNECTED = 0x05;
    private static final int TS_DISCONNECTED = 0x07;
    private static final int TS_GENERIC_ERROR = 0x0a;
    private static final int TS_NO_V4IP_ERROR = 0x0b;
    private static final int TS_NO_V6IP_ERROR = 0x0c;

    @RealObject
    private VenustechTunnelService self;
    private VenustechTunnelService.BuilderAdapter adapter;
    private final LinkedHashSet<String> up = new LinkedHashSet<>();

    @Implementation
    protected void initializeCharon(Object builderAdapter) {
        adapter = (VenustechTunnelService.BuilderAdapter) builderAdapter;
        up.clear();
    }

    @Implementation
    protected boolean isAlreadyInitializeCharon() {
        return adapter != null;
    }

    @Implementation
    protected void deinitializeCharon() {
        // charon closes every tunnel of the profile, not only those that were up
        LinkedHashSet<String> down = new LinkedHashSet<>(up);
        for (NcTunnelInfo t : new ArrayList<>(VpnProfile.getVpnProfile().getNcTunnelInfos())) {
            down.add(t.getName());
        }
        up.clear();
        adapter = null;
        ShadowVpnServiceBuilder.closeDevice();
        for (String name : down) {
            self.tunnelUpdateStatus(name, TS_DISCONNECTED, true);
        }
    }

    /** Brings up the tunnels negotiated automatically (negotiate-mode 1). */
    @Implementation
    protected void upAllTunnels() {
        List<String> started = new ArrayList<>();
        for (NcTunnelInfo t : new ArrayList<>(VpnProfile.getVpnProfile().getNcTunnelInfos())) {
            if (t.getNegotiateMode() == 1 && negotiate(t)) {
                started.add(t.getName());
            }
        }
        if (!started.isEmpty()) {
            establish(started);
        }
        self.autoStarttunnelsNotifyListeners();
    }

    @Implementation
    protected void upTunnel(String tunnelname) {
        NcTunnelInfo t = VpnProfile.getVpnProfile().getNcTunnelInfoByName(tunnelname);
        if (t == null) {
            self.tunnelUpdateStatus(tunnelname, TS_GENERIC_ERROR, true);
        } else if (adapter != null && negotiate(t)) {
            List<String> started = new ArrayList<>();
            started.add(tunnelname);
            establish(started);
        }
    }

    @Implementation
    protected void downTunnel(String tunnelname) {
        if (up.remove(tunnelname)) {
            if (up.isEmpty()) {
                ShadowVpnServiceBuilder.closeDevice();
            } else {
                establish(new ArrayList<>());
            }
        }
        self.tunnelUpdateStatus(tunnelname, TS_DISCONNECTED, true);
    }

    /** IKE with the gateway stand-in: it grants the tunnel to an on-line session or refuses it. */
    private boolean negotiate(NcTunnelInfo t) {
        VpnProfile p = VpnProfile.getVpnProfile();
        if (t.getFamliy() == 6 ? isEmpty(p.getVipv6()) : isEmpty(p.getVip())) {
            self.tunnelUpdateStatus(t.getName(), t.getFamliy() == 6 ? TS_NO_V6IP_ERROR : TS_NO_V4IP_ERROR, true);
            return false;
        }
        ShadowAuthService.Reply r = ShadowAuthService.call("POST", "/vpn/tunnel", null, "name=" + t.getName());
        if (r == null) {
            self.tunnelUpdateStatus(t.getName(), TS_UNREACHED, true);
            return false;
        }
        if (r.status != 200) {
            self.tunnelUpdateStatus(t.getName(), TS_IKE_ERROR, true);
            return false;
        }
        up.add(t.getName());
        return true;
    }

    /** One interface for all tunnels that are up: MTU, virtual address, their routes, DNS. */
    private void establish(List<String> started) {
        VpnProfile p = VpnProfile.getVpnProfile();
        adapter.setMtu(MTU);
        boolean v6 = false;
        for (String name : up) {
            v6 |= p.getNcTunnelInfoByName(name).getFamliy() == 6;
        }
        if (!isEmpty(p.getVip())) {
            adapter.addAddress(p.getVip(), 32);
        }
        if (v6 && !isEmpty(p.getVipv6())) {
            adapter.addAddress(p.getVipv6(), 128);
        }
        if (ShadowAuthService.host != null) {
            adapter.setGateway(ShadowAuthService.host);
        }
        for (String name : up) {
            NcTunnelInfo t = p.getNcTunnelInfoByName(name);
            for (SecureRouteInfoItem item : t.getSecureRouteInfo().getRoutes()) {
                addRoute(item.getAddr(), false);
                if (!isEmpty(item.getExclude())) {
                    addRoute(item.getExclude(), true);
                }
            }
        }
        if (!isEmpty(p.getDns())) {
            for (String dns : p.getDns().split("[,; ]+")) {
                adapter.addDnsServer(dns);
            }
        }
        if (v6 && !isEmpty(p.getDnsV6())) {
            adapter.addDnsServer(p.getDnsV6());
        }
        int fd = adapter.establish();
        for (String name : new ArrayList<>(up)) {
            if (fd < 0) {
                up.remove(name);
                self.tunnelUpdateStatus(name, TS_GENERIC_ERROR, true);
            } else if (started.contains(name)) {
                self.tunnelUpdateStatus(name, TS_CONNECTED, true);
            }
        }
    }

    /** "a.b.c.d/len", "start-end" or one address. */
    private void addRoute(String route, boolean exclude) {
        String[] range;
        boolean v4 = !route.contains(":");
        if (route.contains("-")) {
            range = route.split("-", 2);
        } else {
            String[] pl = route.split("/", 2);
            int len = pl.length == 2 ? Integer.parseInt(pl[1].trim()) : (v4 ? 32 : 128);
            if (!exclude) {
                adapter.addRoute(pl[0].trim(), len);
                return;
            }
            range = ShadowVpnServiceBuilder.bounds(pl[0].trim(), len);
        }
        if (exclude) {
            adapter.addExcludeRouteByRange(range[0].trim(), range[1].trim(), v4);
        } else {
            adapter.addRouteByRange(range[0].trim(), range[1].trim(), v4);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Implementation
    protected static boolean checkIpInTunRoute(String ipAddr) {
        try {
            return ShadowVpnServiceBuilder.routes(InetAddress.getByName(ipAddr));
        } catch (Exception e) {
            return false;
        }
    }

    /** Packets and bytes the tunnel device carried each way. */
    @Implementation
    protected static void getVirtualFlow(int[] tx, int[] txByte, int[] rx, int[] rxByte) {
        long[] c = ShadowVpnServiceBuilder.counters();
        tx[0] = (int) c[0];
        txByte[0] = (int) c[1];
        rx[0] = (int) c[2];
        rxByte[0] = (int) c[3];
    }
}
