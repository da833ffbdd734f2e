/*
 * Binds a vendor open-ID service and asks it for the OUID identifier of this package, identifying
 * the caller by package name and signing-certificate digest.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.security.MessageDigest;

public class OnePlusIdProvider extends BinderIdProvider {

    public OnePlusIdProvider(Context context) {
        super(context, new Intent("action.com.heytap.openid.OPEN_ID_SERVICE").setClassName("com.heytap.openid",
                "com.heytap.openid.IdentifyService"));
    }

    @Override
    protected String readId(IBinder service) throws Exception {
        String pkg = mContext.getPackageName();
        // 本应用签名证书的 SHA1（小写十六进制）
        byte[] cert = mContext.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        // Only the first signature is hashed; each digest byte becomes two hex digits, e.g. 0x0a
        // becomes "0a", which gives 40 characters.
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(cert)) {
            sign.append(String.format("%02x", b));
        }
        return new OpenIdService.OpenIdStub.OpenIdProxy(service).getOpenId(pkg, sign.toString(), "OUID");
    }
}
