// Stand-in for the tun device behind VpnService.Builder.establish(), which has no device under
// Robolectric: it records what the builder configured and hands out a descriptor of a device file.
package com.torbezo.trustaccess.stubs;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** What the last established interface was configured with. */
    public static final class TunConfig {
        public String session;
        public int mtu;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> searchDomains = new ArrayList<>();
        File device;
    }

    private static TunConfig current;
    private static ParcelFileDescriptor open;
    private static int devices;

    @RealObject
    private VpnService.Builder builder;

    /** Forgets the state of the test that ended (called by StartedServices.clear()). */
    public static synchronized void reset() {
        closeDevice();
    }

    public static synchronized TunConfig current() {
        return current;
    }

    // The String forms parse with libcore's InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(numeric(address));
    }

    private static InetAddress numeric(String address) {
        if (address == null || !address.matches("[0-9a-fA-F:.]+") || !address.matches(".*[.:].*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (IOException e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    /** Null while the app is not allowed to run a VPN, as the system does; else a new interface. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        List<LinkAddress> addresses = ReflectionHelpers.getField(builder, "mAddresses");
        List<RouteInfo> routes = ReflectionHelpers.getField(builder, "mRoutes");
        if (addresses.isEmpty()) {
            throw new IllegalArgumentException("At least one address must be specified");
        }
        TunConfig c = new TunConfig();
        c.session = config.session;
        c.mtu = config.mtu;
        for (LinkAddress a : addresses) {
            c.addresses.add(a.getAddress().getHostAddress() + "/" + a.getPrefixLength());
        }
        for (RouteInfo r : routes) {
            c.routes.add(r.getDestination().getAddress().getHostAddress() + "/" + r.getDestination().getPrefixLength());
        }
        if (config.dnsServers != null) {
            c.dnsServers.addAll(config.dnsServers);
        }
        if (config.searchDomains != null) {
            c.searchDomains.addAll(config.searchDomains);
        }
        synchronized (ShadowVpnServiceBuilder.class) {
            closeDevice();
            c.device = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun" + devices++);
            // The number that getFd gives is taken from a counter and is not an operating-system
            // descriptor. The file behind it is a plain file in the cache directory, so whatever
            // is written stays there and nothing ever arrives to be read. The system's establish
            // instead returns the descriptor of a real tun interface that carries packets both
            // ways.
            open = new TunDescriptor(new RandomAccessFile(c.device, "rw"), 100 + devices);
            current = c;
            return open;
        }
    }

    /**
     * The device's descriptor: the number is the device's own and the device file stays open until
     * the interface goes, so detaching needs no JVM descriptor (Robolectric's ParcelFileDescriptor
     * reaches into java.io internals that JDK 17 keeps closed).
     */
    static final class TunDescriptor extends ParcelFileDescriptor {
        private final RandomAccessFile device;
        private final int number;

        TunDescriptor(RandomAccessFile device, int number) {
            super((ParcelFileDescriptor) null);
            this.device = device;
            this.number = number;
        }

        @Override
        public FileDescriptor getFileDescriptor() {
            try {
                return device.getFD();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int getFd() {
            return number;
        }

        /**
         * Gives the same number on every call and keeps the file open and owned by this object, so
         * a later close still closes it. ParcelFileDescriptor.detachFd instead hands ownership of
         * the descriptor over to the caller.
         */
        @Override
        public int detachFd() {
            return number;
        }

        @Override
        public void close() throws IOException {
            device.close();
        }
    }

    static synchronized void closeDevice() {
        if (open != null) {
            try {
                open.close();
            } catch (IOException e) {
                // gone already
            }
        }
        open = null;
        current = null;
    }

    /** Whether an address goes through the interface now up. */
    static synchronized boolean routes(InetAddress ip) {
        if (current == null) {
            return false;
        }
        for (String r : current.routes) {
            String[] pl = r.split("/");
            String[] b = bounds(pl[0], Integer.parseInt(pl[1]));
            try {
                BigInteger x = new BigInteger(1, ip.getAddress());
                byte[] lo = InetAddress.getByName(b[0]).getAddress();
                if (lo.length == ip.getAddress().length && x.compareTo(new BigInteger(1, lo)) >= 0
                        && x.compareTo(new BigInteger(1, InetAddress.getByName(b[1]).getAddress())) <= 0) {
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /** First and last address of a prefix. */
    static String[] bounds(String address, int len) {
        try {
            byte[] a = InetAddress.getByName(address).getAddress();
            BigInteger host = BigInteger.ONE.shiftLeft(a.length * 8 - len).subtract(BigInteger.ONE);
            BigInteger lo = new BigInteger(1, a).andNot(host);
            return new String[]{toAddress(lo, a.length), toAddress(lo.or(host), a.length)};
        } catch (IOException e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    private static String toAddress(BigInteger v, int size) throws IOException {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[size];
        for (int i = 0; i < Math.min(size, raw.length); i++) {
            out[size - 1 - i] = raw[raw.length - 1 - i];
        }
        return InetAddress.getByAddress(out).getHostAddress();
    }

    /** {packets, bytes} the app wrote into the device (IPv4/IPv6 packets by their length fields), then {0, 0} read. */
    static synchronized long[] counters() {
        long[] c = new long[4];
        if (current == null || !current.device.isFile()) {
            return c;
        }
        byte[] d;
        try {
            d = Files.readAllBytes(current.device.toPath());
        } catch (IOException e) {
            return c;
        }
        int i = 0;
        while (i + 6 <= d.length) {
            int len = (d[i] & 0xf0) == 0x60 ? 40 + ((d[i + 4] & 0xff) << 8 | (d[i + 5] & 0xff)) : (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
            if (len <= 0 || i + len > d.length) {
                break;
            }
            c[0]++;
            c[1] += len;
            i += len;
        }
        return c;
    }
}
