/*
 * Binds an explicit vendor component and reads the device identifier directly through its proxy; a
 * remote failure becomes an error callback.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class SamsungIdProvider extends BinderIdProvider {

    public SamsungIdProvider(Context context) {
        super(context, new Intent().setClassName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService"));
    }

    @Override
    protected String readId(IBinder service) throws Exception {
        return new IDeviceIdService.Stub.Proxy(service).getDeviceId();
    }
}
