/*
 * Keeps a TreeSet of non-overlapping address ranges, treating each address as an unsigned
 * BigInteger so IPv4 and IPv6 share one arithmetic. add merges a range with every existing range
 * of the same address length that overlaps or touches it. remove cuts a range out and keeps the
 * leftover pieces on either side. toSubnets splits one range into CIDR blocks for
 * RouteSetIterable.
 */
package com.torbezo.trustaccess.sdks;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * 一组互不重叠的地址区间：add 时合并重叠或相邻的区间，remove 时从中挖去一段。IPv4 与 IPv6 互不影响。
 */
public class RouteSet implements Iterable<IpRange> {

    private final TreeSet<IpRange> mRanges = new TreeSet<>();

    public void add(IpRange range) {
        BigInteger start = toNumber(range.start);
        BigInteger end = toNumber(range.end);
        // Loops over a copy because matching ranges are removed from the set inside the loop.
        for (IpRange r : new ArrayList<>(mRanges)) {
            // A 4-byte address never merges with a 16-byte one.
            if (r.start.length != range.start.length) {
                continue;
            }
            BigInteger rStart = toNumber(r.start);
            BigInteger rEnd = toNumber(r.end);
            if (rStart.compareTo(end.add(BigInteger.ONE)) <= 0 && start.compareTo(rEnd.add(BigInteger.ONE)) <= 0) {
                mRanges.remove(r);
                start = start.min(rStart);
                end = end.max(rEnd);
            }
        }
        mRanges.add(newRange(start, end, range.start.length));
    }

    public void addAll(Iterable<IpRange> ranges) {
        for (IpRange range : ranges) {
            add(range);
        }
    }

    public void remove(IpRange range) {
        BigInteger start = toNumber(range.start);
        BigInteger end = toNumber(range.end);
        for (IpRange r : new ArrayList<>(mRanges)) {
            if (r.start.length != range.start.length || !r.overlaps(range)) {
                continue;
            }
            mRanges.remove(r);
            BigInteger rStart = toNumber(r.start);
            BigInteger rEnd = toNumber(r.end);
            if (rStart.compareTo(start) < 0) {
                mRanges.add(newRange(rStart, start.subtract(BigInteger.ONE), r.start.length));
            }
            if (rEnd.compareTo(end) > 0) {
                mRanges.add(newRange(end.add(BigInteger.ONE), rEnd, r.start.length));
            }
        }
    }

    @Override
    public Iterator<IpRange> iterator() {
        return mRanges.iterator();
    }

    /**
     * 把一个区间拆成尽量大的 CIDR 子网，从低地址开始。
     */
    static List<IpRange> toSubnets(IpRange range) {
        List<IpRange> subnets = new ArrayList<>();
        int bits = range.start.length * 8;
        BigInteger start = toNumber(range.start);
        BigInteger end = toNumber(range.end);
        while (start.compareTo(end) <= 0) {
            int size = start.signum() == 0 ? bits : start.getLowestSetBit();
            while (start.add(BigInteger.ONE.shiftLeft(size)).subtract(BigInteger.ONE).compareTo(end) > 0) {
                size--;
            }
            subnets.add(new IpRange(toBytes(start, range.start.length), bits - size));
            start = start.add(BigInteger.ONE.shiftLeft(size));
        }
        return subnets;
    }

    private static IpRange newRange(BigInteger start, BigInteger end, int length) {
        return new IpRange(toBytes(start, length), toBytes(end, length));
    }

    private static BigInteger toNumber(byte[] address) {
        return new BigInteger(1, address);
    }

    private static byte[] toBytes(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] bytes = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, bytes, length - n, n);
        return bytes;
    }
}
