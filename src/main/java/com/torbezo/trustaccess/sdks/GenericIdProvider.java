/*
 * Binds the advertising-identifier service of the named package by action and reads the
 * advertising ID through its proxy; this only resolves when that package is installed.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 不分厂商：Google Play 服务的广告标识。
 */
public class GenericIdProvider extends BinderIdProvider {

    public GenericIdProvider(Context context) {
        super(context, new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms"));
    }

    @Override
    protected String readId(IBinder service) throws Exception {
        return new IAdvertisingIdService.Stub.Proxy(service).getAdvertisingId();
    }
}
