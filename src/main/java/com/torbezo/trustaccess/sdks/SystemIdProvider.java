/*
 * Inherits NoIdServiceProvider as is, so it reports no callback and ignores the context.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;

/**
 * 无此厂商取标识的方式：没有回调，交给后续提供者。
 */
public class SystemIdProvider extends NoIdServiceProvider {

    public SystemIdProvider(Context context) {
    }
}
