/*
 * Binds an explicit vendor component and asks it for the identifier tied to this app's package
 * name.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class CoolpadIdProvider extends BinderIdProvider {

    public CoolpadIdProvider(Context context) {
        super(context, new Intent().setClassName("com.coolpad.deviceidsupport",
                "com.coolpad.deviceidsupport.DeviceIdService"));
    }

    @Override
    protected String readId(IBinder service) throws Exception {
        // A failing remote call propagates, and BinderIdProvider reports it as an error.
        return new IDeviceIdManager.Stub.Proxy(service).getDeviceIdForPackage(mContext.getPackageName());
    }
}
