/*
 * Inclusive range of IPv4 or IPv6 addresses held as byte arrays in network order, with a CIDR
 * prefix length when the range is an exact block. Endpoint constructors go through setRange or
 * store the arrays directly, and then computePrefix derives the prefix. Prefix constructors go
 * through setPrefix, which derives both endpoints. Ordering, equality, containment and overlap all
 * rest on compareBytes.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.tools.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class IpRange implements Comparable {

    /**
     * Single-bit masks from the highest bit down; index k selects bit k of a byte, counted from
     * the left.
     */
    public final byte[] MASKS = new byte[]{-128, 64, 32, 16, 8, 4, 2, 1};
    public byte[] start;
    public byte[] end;
    public Integer prefixLength;

    @Override
    public int compareTo(Object obj) {
        // Orders by start, then by end; a non-IpRange argument throws ClassCastException.
        IpRange target = (IpRange)obj;
        int result = this.compareBytes(this.start, target.start);
        if (result == 0) {
            result = this.compareBytes(this.end, target.end);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof IpRange) {
            if (this == obj) {
                result = true;
            } else {
                IpRange target = (IpRange)obj;
                int temp = this.compareBytes(this.start, target.start);
                if (temp == 0) {
                    temp = this.compareBytes(this.end, target.end);
                }
                if (temp == 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    public IpRange(String start, String end) throws UnknownHostException {
        this(Utils.parseInetAddress(start), Utils.parseInetAddress(end));
    }

    public IpRange(InetAddress startAddr, int prefixLength) {
        this(startAddr.getAddress(), prefixLength);
    }

    public IpRange(InetAddress startAddr, InetAddress endAddr) {
        this.setRange(startAddr, endAddr);
    }

    public IpRange(byte[] startAddr, int prefixLength) {
        this.setPrefix(startAddr, prefixLength);
    }

    /**
     * The arrays are stored as given, without ordering or a length check, so callers must pass
     * equal lengths with start not above end.
     */
    public IpRange(byte[] startAddr, byte[] endAddr) {
        this.start = startAddr;
        this.end = endAddr;
        this.computePrefix();
    }

    /**
     * A shorter array sorts first, so IPv4 comes before IPv6. For equal lengths the comparison is
     * unsigned: 0x80 and 0x7F are -128 and 127 as Java bytes, but after & 255 they compare as 128
     * > 127.
     */
    public final int compareBytes(byte[] left, byte[] right) {
        if (left.length != right.length) {
            if (left.length < right.length) {
                return -1;
            } else {
                return 1;
            }
        } else {
            for (int i = 0; i < left.length; i++) {
                if (left[i] != right[i]) {
                    if ((left[i] & 255) < (right[i] & 255)) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            }
            return 0;
        }
    }

    // The prefix length is kept only when the range is an exact CIDR block, otherwise it is null
    public final void computePrefix() {
        boolean prefixFlag = true;
        this.prefixLength = this.start.length * 8;
        for (int i = 0; i < this.start.length; i++) {
            for (int k = 0; k < 8; k++) {
                if (prefixFlag) {
                    if ((this.start[i] & this.MASKS[k]) != (this.end[i] & this.MASKS[k])) {
                        this.prefixLength = i * 8 + k;
                        prefixFlag = false;
                    }
                } else if ((this.start[i] & this.MASKS[k]) != 0 || (this.end[i] & this.MASKS[k]) == 0) {
                    this.prefixLength = null;
                    break;
                }
            }
        }
    }


    public final byte[] decrement(byte[] address) {
        for (int i = address.length - 1; i >= 0; i--) {
            if (--address[i] != -1) {
                break;
            }
        }
        return address;
    }

    public boolean contains(IpRange range) {
        return this.compareBytes(this.start, range.start) <= 0 && this.compareBytes(range.end, this.end) <= 0;
    }

    public InetAddress getStartAddress() {
        try {
            return InetAddress.getByAddress(this.start);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Both ends are inclusive, so ranges that share a single endpoint count as overlapping.
     */
    public boolean overlaps(IpRange range) {
        return this.compareBytes(this.end, range.start) >= 0 && this.compareBytes(range.end, this.start) >= 0;
    }

    /**
     * Adds one in place with carry; an address of all 255s wraps to all zeros.
     */
    public final byte[] increment(byte[] address) {
        for (int i = address.length - 1; i >= 0; i--) {
            if (++address[i] != 0) {
                break;
            }
        }
        return address;
    }

    public final void setRange(InetAddress startAddr, InetAddress endAddr) {
        byte[] s = startAddr.getAddress();
        byte[] e = endAddr.getAddress();
        if (s.length != e.length) {
            throw new IllegalArgumentException("Invalid range");
        }
        if (this.compareBytes(s, e) < 0) {
            this.start = s;
            this.end = e;
        } else {
            this.start = e;
            this.end = s;
        }
        this.computePrefix();
    }

    // The given array is masked in place and becomes the start address
    public final void setPrefix(byte[] startAddr, int prefixLength) {
        if (startAddr.length != 4 && startAddr.length != 16) {
            throw new IllegalArgumentException("Invalid address");
        } else if (prefixLength < 0 || prefixLength > startAddr.length * 8) {
            throw new IllegalArgumentException("Invalid prefix");
        } else {
            byte[] endAddress = startAddr.clone();
            byte mask = (byte)(255 << 8 - prefixLength % 8);
            int i = prefixLength / 8;
            if (i < startAddr.length) {
                startAddr[i] &= mask;
                endAddress[i] |= ~mask;
                ++i;
                Arrays.fill(startAddr, i, startAddr.length, (byte)0);
                Arrays.fill(endAddress, i, endAddress.length, (byte)-1);
            }
            this.start = startAddr;
            this.end = endAddress;
            this.prefixLength = prefixLength;
        }
    }

    @Override
    public String toString() {
        try {
            if (this.prefixLength != null) {
                return InetAddress.getByAddress(this.start).getHostAddress() + "/" + this.prefixLength;
            }
            return InetAddress.getByAddress(this.start).getHostAddress() + '-' + InetAddress.getByAddress(this.end).getHostAddress();
        } catch (UnknownHostException e) {
            return super.toString();
        }
    }
}
