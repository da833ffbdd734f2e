/*
 * Binds a vendor device-identifier service by explicit action and component, and reads the
 * identifier through its AIDL proxy.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class AsusIdProvider extends BinderIdProvider {

    public AsusIdProvider(Context context) {
        super(context, new Intent("com.asus.msa.action.ACCESS_DID").setClassName("com.asus.msa.SupplementaryDID",
                "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
    }

    @Override
    protected String readId(IBinder service) throws Exception {
        IDidAidlInterface proxy = new IDidAidlInterface.Stub.Proxy(service);
        // An unsupported device becomes an exception, so BinderIdProvider reports it through
        // onOAIDGetError instead of delivering a value.
        if (!proxy.isSupported()) {
            throw new UnsupportedOperationException("device id not supported");
        }
        return proxy.getDeviceId();
    }
}
