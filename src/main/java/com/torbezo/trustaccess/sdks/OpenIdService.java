/*
 * Client-side proxy for a remote Binder service that returns an open id for a caller identified by
 * package name, signature and SDK version. OpenIdStub holds only a constant and the proxy, so no
 * incoming calls are dispatched here. A proxy wraps an IBinder obtained elsewhere and makes one
 * transaction per call.
 */
package com.torbezo.trustaccess.sdks;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenIdService extends IInterface {

    String getOpenId(String pkgName, String sign, String sdkVer) throws RemoteException;

    abstract class OpenIdStub extends Binder implements OpenIdService {

        public static final int DEFAULT_CODE = 0;

        public static class OpenIdProxy implements OpenIdService {

            public IBinder remote;

            public OpenIdProxy(IBinder binder) {
                 this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getOpenId(String pkgName, String sign, String sdkVer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // This token names the remote service's interface, not OpenIdService, and must
                    // match what that service enforces. The three strings follow in this order.
                    data.writeInterfaceToken("com.heytap.openid.IOpenID");
                    data.writeString(pkgName);
                    data.writeString(sign);
                    data.writeString(sdkVer);
                    // a failed transaction is not handled; the reply is read anyway
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
