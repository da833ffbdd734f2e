/*
 * Expands every range of a RouteSet into CIDR subnets once, in the constructor, so later changes
 * to the set are not seen. RouteSetIterator walks that precomputed list.
 */
package com.torbezo.trustaccess.sdks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 按 CIDR 子网遍历 RouteSet：每个给出的 IpRange 都有 prefixLength。
 */
public class RouteSetIterable {

    private final List<IpRange> mSubnets = new ArrayList<>();

    public RouteSetIterable(RouteSet set) {
        for (IpRange range : set) {
            mSubnets.addAll(RouteSet.toSubnets(range));
        }
    }

    public static class RouteSetIterator implements Iterator<IpRange> {

        private final Iterator<IpRange> mIterator;

        public RouteSetIterator(RouteSetIterable iterable) {
            mIterator = iterable.mSubnets.iterator();
        }

        @Override
        public boolean hasNext() {
            return mIterator.hasNext();
        }

        @Override
        public IpRange next() {
            return mIterator.next();
        }
    }
}
