/*
 * Static helpers: numeric IPv4 and IPv6 parsing and checks, a domain-name check, a port range
 * check, Base64 and a lenient boolean. The private IP parsers feed both the is* checks and
 * parseInetAddress, so InetAddress.getByAddress only ever gets 4 or 16 bytes and no name lookup
 * happens.
 */
package com.torbezo.trustaccess.sdks.tools;

import android.util.Base64;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public class Utils {

    /**
     * At most 253 characters of dotted labels, each up to 63 characters and not starting or ending
     * with a hyphen, with a last label that starts with a letter; "a.example" passes, while
     * "localhost" (no dot) and "a.b.1" fail.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z][A-Za-z0-9-]{0,62}$");

    /**
     * 只接受数字形式的 IPv4/IPv6 地址，不做 DNS 解析。
     */
    public static InetAddress parseInetAddress(String address) throws UnknownHostException {
        // A colon picks the IPv6 parser, otherwise the IPv4 one; a null address or a parser
        // returning null ends in the exception, e.g. "1.2.3".
        byte[] bytes = address == null ? null : (address.indexOf(':') >= 0 ? ipv6Bytes(address) : ipv4Bytes(address));
        if (bytes == null) {
            throw new UnknownHostException(address + ": not a numeric address");
        }
        return InetAddress.getByAddress(bytes);
    }

    public static byte[] decryptionBase64(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    public static String getBase64(String str) {
        if (str == null) {
            return "";
        }
        // Encodes with the platform default charset and no line breaks; null gives an empty string
        // instead of an exception.
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    /**
     * "1" 或 "true"（不分大小写）为 true。
     */
    public static boolean stringToBoolean(String str) {
        return str != null && (str.trim().equals("1") || str.trim().equalsIgnoreCase("true"));
    }

    public static boolean isIpv4(String str) {
        return str != null && ipv4Bytes(str) != null;
    }

    public static boolean isIpv6(String str) {
        return str != null && str.indexOf(':') >= 0 && ipv6Bytes(str) != null;
    }

    public static boolean isDomain(String str) {
        return str != null && !isIpv4(str) && DOMAIN.matcher(str).matches();
    }

    public static boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }

    private static byte[] ipv4Bytes(String str) {
        // Limit -1 keeps empty trailing parts, so "1.2.3.4." splits into five and is rejected
        // instead of passing as four.
        String[] parts = str.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The digit check runs before parseInt, so parseInt cannot throw here; leading zeros
            // pass, e.g. "010" reads as 10.
            if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    // 支持 "::" 压缩与末尾的点分 IPv4
    private static byte[] ipv6Bytes(String str) {
        // A second "::" would be ambiguous, so "1::2::3" is rejected.
        int gap = str.indexOf("::");
        if (gap != str.lastIndexOf("::")) {
            return null;
        }
        String head = gap < 0 ? str : str.substring(0, gap);
        String tail = gap < 0 ? "" : str.substring(gap + 2);
        byte[] headBytes = ipv6Groups(head, gap < 0);
        byte[] tailBytes = ipv6Groups(tail, true);
        if (headBytes == null || tailBytes == null) {
            return null;
        }
        int total = headBytes.length + tailBytes.length;
        // Without a gap exactly 16 bytes are needed; a gap must cover at least one zero group, so
        // at most 14, e.g. "1:2:3:4:5:6:7::8" totals 16 and is refused.
        if (gap < 0 ? total != 16 : total > 14) {
            return null;
        }
        byte[] bytes = new byte[16];
        System.arraycopy(headBytes, 0, bytes, 0, headBytes.length);
        // The tail is right-aligned and the zero bytes left between fill the gap: "fe80::1" gives
        // fe 80, twelve zero bytes, then 00 01.
        System.arraycopy(tailBytes, 0, bytes, 16 - tailBytes.length, tailBytes.length);
        return bytes;
    }

    private static byte[] ipv6Groups(String part, boolean v4Allowed) {
        // An empty side of "::" adds no bytes, so "::" alone gives sixteen zeros.
        if (part.isEmpty()) {
            return new byte[0];
        }
        // Limit -1 keeps empty groups, so a stray single colon as in "1:" or ":1" fails the hex
        // check.
        String[] groups = part.split(":", -1);
        // Two bytes per group plus two spare, since a trailing dotted IPv4 group takes four; the
        // filled prefix is copied out at the end.
        byte[] bytes = new byte[groups.length * 2 + 2];
        int n = 0;
        for (int i = 0; i < groups.length; i++) {
            if (v4Allowed && i == groups.length - 1 && groups[i].indexOf('.') >= 0) {
                byte[] v4 = ipv4Bytes(groups[i]);
                if (v4 == null) {
                    return null;
                }
                System.arraycopy(v4, 0, bytes, n, 4);
                n += 4;
            } else if (groups[i].matches("[0-9A-Fa-f]{1,4}")) {
                int value = Integer.parseInt(groups[i], 16);
                bytes[n++] = (byte) (value >> 8);
                bytes[n++] = (byte) value;
            } else {
                return null;
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(bytes, 0, result, 0, n);
        return result;
    }
}
