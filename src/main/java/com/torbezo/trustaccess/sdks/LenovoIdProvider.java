/*
 * Binds an explicit vendor component and reads its device identifier through the AIDL proxy.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class LenovoIdProvider extends BinderIdProvider {

    public LenovoIdProvider(Context context) {
        super(context, new Intent().setClassName("com.zui.deviceidservice",
                "com.zui.deviceidservice.DeviceidService"));
    }

    @Override
    protected String readId(IBinder service) throws Exception {
        IDeviceidInterface proxy = new IDeviceidInterface.Stub.Proxy(service);
        // An unsupported device is reported as an exception, which BinderIdProvider delivers as an
        // error callback.
        if (!proxy.isSupported()) {
            throw new UnsupportedOperationException("device id not supported");
        }
        return proxy.getDeviceId();
    }
}
