/*
 * Checks how HardwareInfoCollector picks the value it hashes into the hardware mark: the Android
 * ID when one is set, else a GUID that is made once and then reused, and the advertising ID when a
 * service for it resolves and binds. Each case goes through hardwareMark(), which registers a
 * listener on the VSGService singleton, asks for the mark and drains the main looper so the
 * listener fires. The expected values come from the local md5 helper.
 */
package com.torbezo.trustaccess.sdks.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import com.torbezo.trustaccess.sdks.IdProviderHolder;
import com.torbezo.trustaccess.sdks.VSGService;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwareInfoCollectorTest {

    private Application app;
    private String mark;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VSGService.getInstance().initContext(app);
        // Clears the static provider so that no provider set by an earlier test decides which ID
        // is used.
        IdProviderHolder.provider = null;
    }

    private String hardwareMark() {
        // Reset first, so a mark left by the previous call can't pass for this one if the listener
        // never fires.
        mark = null;
        VSGService.getInstance().registerGetHardwareMarkListener(code -> mark = code);
        new HardwareInfoCollector(app).getHardwareMark();
        // The mark only reaches the listener once the main looper runs; without idling it, mark
        // would still be null here.
        shadowOf(Looper.getMainLooper()).idle();
        return mark;
    }

    private static String md5(String s) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads back the leading
        // zeros it drops: a digest starting 0x0a gives a string starting 0a rather than a.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
    }

    @Test
    public void withoutAVendorServiceTheAndroidIdThenAStoredGuidIsHashed() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3");
        assertEquals(md5("a1b2c3"), hardwareMark());

        // An empty Android ID makes the collector fall back to a GUID, kept in the GUID
        // preferences under uuid, so a second call must give the same mark.
        Settings.Secure.putString(app.getContentResolver(), "android_id", "");
        String first = hardwareMark();
        String uuid = app.getSharedPreferences("GUID", Context.MODE_PRIVATE).getString("uuid", "");
        assertEquals(md5(uuid), first);
        assertEquals(first, hardwareMark());

        // the GUID file is read when settings and preferences have none
        app.getSharedPreferences("GUID", Context.MODE_PRIVATE).edit().clear().commit();
        Settings.System.putString(app.getContentResolver(), "GUID_uuid", null);
        assertEquals(first, hardwareMark());
    }

    @Test
    public void anInstalledAdvertisingIdServiceIsAskedThroughItsBinder() throws Exception {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        ComponentName component = new ComponentName("com.google.android.gms", "com.google.android.gms.ads.AdIdService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        Binder adIdService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The reply follows the AIDL layout, an exception header and then the ID string,
                // whatever transaction code arrives.
                reply.writeNoException();
                reply.writeString("ad-id-42");
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, adIdService);
        assertEquals(md5("ad-id-42"), hardwareMark());
    }
}
