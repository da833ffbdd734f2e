package com.torbezo.trustaccess.sdks;

import static org.junit.Assert.assertEquals;

import com.torbezo.trustaccess.sdks.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RouteSetTest {

    private static IpRange cidr(String addr, int prefix) throws Exception {
        return new IpRange(Utils.parseInetAddress(addr), prefix);
    }

    private static List<String> subnets(RouteSet set) {
        List<String> out = new ArrayList<>();
        RouteSetIterable.RouteSetIterator it = new RouteSetIterable.RouteSetIterator(new RouteSetIterable(set));
        while (it.hasNext()) {
            out.add(it.next().toString());
        }
        return out;
    }

    @Test
    public void mergesOverlappingAndAdjacentRangesPerFamilyIntoCidrSubnets() throws Exception {
        RouteSet set = new RouteSet();
        set.addAll(Arrays.asList(cidr("10.0.1.0", 24), new IpRange("10.0.0.0", "10.0.0.255"),
                cidr("10.0.0.128", 25), new IpRange("10.0.2.0", "10.0.2.2"), cidr("fd00::", 64)));
        assertEquals(Arrays.asList("10.0.0.0/23", "10.0.2.0/31", "10.0.2.2/32", "fd00:0:0:0:0:0:0:0/64"), subnets(set));
    }

    @Test
    public void subtractingSplitsARangeIntoCidrSubnetsAndLeavesTheOtherFamily() throws Exception {
        RouteSet set = new RouteSet();
        set.add(cidr("0.0.0.0", 0));
        set.add(cidr("fd00::", 64));
        set.remove(cidr("128.0.0.0", 1));
        set.remove(cidr("64.0.0.1", 32));
        set.remove(cidr("fd00::", 65));
        List<String> got = subnets(set);
        // 0.0.0.0/2, 64.0.0.0/32, then 64.0.0.2/31 .. 96.0.0.0/3 (29 blocks), then the IPv6 half
        assertEquals(32, got.size());
        assertEquals(Arrays.asList("0.0.0.0/2", "64.0.0.0/32", "64.0.0.2/31", "64.0.0.4/30"), got.subList(0, 4));
        assertEquals(Arrays.asList("96.0.0.0/3", "fd00:0:0:0:8000:0:0:0/65"), got.subList(30, 32));
    }
}
