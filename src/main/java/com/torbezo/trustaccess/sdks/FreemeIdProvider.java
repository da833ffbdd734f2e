/*
 * Identical in behaviour to NoIdServiceProvider; the context is not stored.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;

/**
 * 无此厂商取标识的方式：没有回调，交给后续提供者。
 */
public class FreemeIdProvider extends NoIdServiceProvider {

    public FreemeIdProvider(Context context) {
    }
}
