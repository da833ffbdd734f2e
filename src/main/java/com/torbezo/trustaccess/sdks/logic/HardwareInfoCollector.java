/*
 * Builds device identifiers and a short hardware summary for the surrounding service.
 * getHardwareMark picks an identifier provider once, caches it in IdProviderHolder.provider and
 * registers a Callback; either callback method passes its result to notifyGetHardwareMarkListener.
 * That method falls back through the Android ID, a stored GUID and a new random UUID, then reports
 * the MD5 hex digest to VSGService listeners. collectHardwareInfo fills the manufacturer, IMEI,
 * Bluetooth name and collection time, which the getters then read, so it should run before them.
 */
package com.torbezo.trustaccess.sdks.logic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.Callback;
import com.torbezo.trustaccess.sdks.AsusIdProvider;
import com.torbezo.trustaccess.sdks.CallbackRegistry;
import com.torbezo.trustaccess.sdks.SamsungIdProvider;
import com.torbezo.trustaccess.sdks.CoolpadIdProvider;
import com.torbezo.trustaccess.sdks.PrizeIdProvider;
import com.torbezo.trustaccess.sdks.DefaultIdProvider;
import com.torbezo.trustaccess.sdks.LenovoIdProvider;
import com.torbezo.trustaccess.sdks.GuidFileHelper;
import com.torbezo.trustaccess.sdks.MeizuIdProvider;
import com.torbezo.trustaccess.sdks.FreemeIdProvider;
import com.torbezo.trustaccess.sdks.VivoIdProvider;
import com.torbezo.trustaccess.sdks.GenericIdProvider;
import com.torbezo.trustaccess.sdks.NubiaIdProvider;
import com.torbezo.trustaccess.sdks.IdProviderHolder;
import com.torbezo.trustaccess.sdks.SystemIdProvider;
import com.torbezo.trustaccess.sdks.SystemPropertyReader;
import com.torbezo.trustaccess.sdks.XiaomiIdProvider;
import com.torbezo.trustaccess.sdks.HuaweiIdProvider;
import com.torbezo.trustaccess.sdks.AltIdProvider;
import com.torbezo.trustaccess.sdks.tools.Utils;
import com.torbezo.trustaccess.sdks.OnePlusIdProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Holds its state per instance, but the provider cache it fills lives in the shared static
 * IdProviderHolder.provider, so every instance reuses the first provider chosen.
 */
public class HardwareInfoCollector {
    private static final String TAG = "HardwareInfoCollector";
    /**
     * Stay null until collectHardwareInfo runs; getIMEI alone refreshes mIMEI.
     */
    private String mCollectTime;
    private String mDeviceName;
    private String mIMEI;
    private String mManufacturer;
    private Context mContext;

    /**
     * A null context is only logged, not rejected. The GUID fallbacks test mContext for null and
     * skip their storage steps, but getImeiId and collectHardwareInfo use it directly.
     */
    public HardwareInfoCollector(Context context) {
        this.mContext = context;
        if (context == null) {
            Log.e(TAG, "Parameter is error!The context is NULL!");
        }
    }

    /**
     * Turns a raw identifier into the reported mark. When the input is empty or the all-zero UUID,
     * it tries the Android ID, then the "GUID_uuid" system setting, then the first line of the
     * GUID file, then the "uuid" shared preference. Only if all are empty does it create a random
     * UUID.
     */
    private void notifyGetHardwareMarkListener(Context context, String hardwareMark) {
        if (TextUtils.isEmpty(hardwareMark) || hardwareMark.equals("00000000-0000-0000-0000-000000000000")) {
            // Reads through the context passed in, not mContext; the later fallbacks use mContext.
            hardwareMark = getAndroidId(context);
            if (TextUtils.isEmpty(hardwareMark)) {
                // Fall back to a GUID kept in system settings, a file or shared preferences
                String storedGuid;
                if (mContext == null) {
                    storedGuid = "";
                } else {
                    storedGuid = Settings.System.getString(mContext.getContentResolver(),
                            "GUID_uuid");
                }
                // The file is read only when the system setting gave nothing. A read failure
                // resets the value to empty so the shared-preference step still runs.
                if (TextUtils.isEmpty(storedGuid) && (mContext != null)) {
                    File file = GuidFileHelper.getGuidFile(mContext);
                    if (file != null) {
                        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                            storedGuid = reader.readLine();
                        } catch (Exception ex) {
                            storedGuid = "";
                        }
                    }
                }

                hardwareMark = storedGuid;
                if (TextUtils.isEmpty(hardwareMark)) {
                    if (mContext != null) {
                        hardwareMark = mContext.getSharedPreferences("GUID", Context.MODE_PRIVATE).getString(
                                "uuid",
                                "");
                    } else {
                        hardwareMark = "";
                    }
                }
                // A new UUID is saved to all three places, so later calls find it in one of them
                // instead of generating a different value.
                if (TextUtils.isEmpty(hardwareMark)) {
                    hardwareMark = UUID.randomUUID().toString();
                    if (mContext != null) {
                        mContext.getSharedPreferences("GUID", Context.MODE_PRIVATE).edit().putString(
                                "uuid",
                                hardwareMark).apply();
                    }

                    // Below API 23 no special permission is needed to write system settings. From
                    // API 23 Settings.System.canWrite must be true, and any exception is ignored.
                    if (mContext != null &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(mContext))) {
                        try {
                            Settings.System.putString(mContext.getContentResolver(),
                                    "GUID_uuid",
                                    hardwareMark);
                        } catch (Exception ex) {
                            // writing system settings is best effort
                        }
                    }

                    if (mContext != null) {
                        File file = GuidFileHelper.getGuidFile(mContext);
                        if (file != null) {
                            // FileWriter replaces the file's contents with the UUID alone, so the
                            // next readLine returns exactly that value.
                            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                                if (!file.exists())
                                    file.createNewFile();
                                writer.write(hardwareMark);
                                writer.flush();
                            } catch (Exception ex) {
                                // writing the GUID file is best effort
                            }
                        }
                    }
                }
            }
        }

        // Every path ends here, so listeners always get a 32-character hex MD5 digest, never the
        // raw ID.
        hardwareMark = getHashString(hardwareMark, "md5").toLowerCase();

        VSGService.getInstance().notifyGetHardwareMarkListeners(hardwareMark);
    }

    /**
     * Returns nothing directly; the mark arrives through VSGService listeners when the chosen
     * provider invokes the callback. Both callback methods take the same path, and an error passes
     * null, which triggers the full fallback chain.
     */
    public void getHardwareMark() {
        Callback callback = new Callback() {
            @Override
            public void onOAIDGetError(Exception error) {
                Log.i(TAG, "DeviceIdentifier.onOAIDGetError:" + error);
                notifyGetHardwareMarkListener(VSGService.getContext(), null);
            }

            @Override
            public void onOAIDGetComplete(String oaid) {
                Log.i(TAG, "DeviceIdentifier.onOAIDGetComplete:" + oaid);
                notifyGetHardwareMarkListener(VSGService.getContext(), oaid);
            }
        };


        CallbackRegistry provider = null;
        Context ctx = VSGService.getContext();
        // Non-Application contexts are swapped for the application context before providers
        // receive it.
        if (null != ctx && (!(ctx instanceof Application))) {
            ctx = ctx.getApplicationContext();
        }
        // Provider selection runs only while the cached provider is null; later calls skip to
        // setCallback with a fresh callback.
        if (null == IdProviderHolder.provider) {
            // Branches are tested in order and the first match wins. For example, a device whose
            // brand is "HONOR" and matches no earlier branch gets HuaweiIdProvider. The system
            // property lookups in a condition run only when the Build checks before them in that
            // condition are false.
            if (Build.MANUFACTURER.equalsIgnoreCase("LENOVO")
                    || Build.BRAND.equalsIgnoreCase("LENOVO")
                    || Build.BRAND.equalsIgnoreCase("ZUK")) {
                IdProviderHolder.provider = new LenovoIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("MOTOLORA")
                    || Build.BRAND.equalsIgnoreCase("MOTOLORA")) {
                IdProviderHolder.provider = new LenovoIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("MEIZU") || Build.BRAND.equalsIgnoreCase("MEIZU")
                    || Build.DISPLAY.toUpperCase().contains("FLYME")) {
                IdProviderHolder.provider = new MeizuIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("NUBIA") || Build.BRAND.equalsIgnoreCase("NUBIA")) {
                IdProviderHolder.provider = new NubiaIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("XIAOMI")
                    || Build.BRAND.equalsIgnoreCase("XIAOMI")
                    || Build.BRAND.equalsIgnoreCase("REDMI")
                    || !TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.miui.ui.version.name", ""))
                    || Build.MANUFACTURER.equalsIgnoreCase("BLACKSHARK")
                    || Build.BRAND.equalsIgnoreCase("BLACKSHARK")) {
                IdProviderHolder.provider = new XiaomiIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG") || Build.BRAND.equalsIgnoreCase("SAMSUNG")) {
                IdProviderHolder.provider = new SamsungIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("VIVO")
                    || Build.BRAND.equalsIgnoreCase("VIVO")
                    || !TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.vivo.os.version", ""))) {
                IdProviderHolder.provider = new VivoIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("ASUS") || Build.BRAND.equalsIgnoreCase("ASUS")) {
                IdProviderHolder.provider = new AsusIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")
                    || Build.BRAND.equalsIgnoreCase("HUAWEI")
                    || Build.BRAND.equalsIgnoreCase("HONOR")
                    || !TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.build.version.emui", ""))) {
                IdProviderHolder.provider = new HuaweiIdProvider(ctx);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")
                    || Build.BRAND.equalsIgnoreCase("OPPO")
                    || Build.BRAND.equalsIgnoreCase("REALME")
                    || !TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.build.version.opporom", ""))) {
                // Both this branch and the next try OnePlusIdProvider first and use AltIdProvider
                // when its hasCallback() is false.
                CallbackRegistry onePlusIdProvider = new OnePlusIdProvider(ctx);
                if (!onePlusIdProvider.hasCallback()) {
                    onePlusIdProvider = new AltIdProvider(ctx);
                }
                IdProviderHolder.provider = onePlusIdProvider;
            } else if (Build.MANUFACTURER.equalsIgnoreCase("ONEPLUS")
                    || Build.BRAND.equalsIgnoreCase("ONEPLUS")) {
                CallbackRegistry onePlusIdProvider = new OnePlusIdProvider(ctx);
                if (!onePlusIdProvider.hasCallback()) {
                    onePlusIdProvider = new AltIdProvider(ctx);
                }
                IdProviderHolder.provider = onePlusIdProvider;
            } else if (hasPackage(ctx, "com.coolpad.deviceidsupport")) {
                IdProviderHolder.provider = new CoolpadIdProvider(ctx);
            } else if (SystemPropertyReader.getProperty("ro.odm.manufacturer", "").equalsIgnoreCase("PRIZE")) {
                IdProviderHolder.provider = new PrizeIdProvider(ctx);
            } else if (!TextUtils.isEmpty(SystemPropertyReader.getProperty("ro.build.freeme.label", ""))) {
                IdProviderHolder.provider = new FreemeIdProvider(ctx);
            }

            // Covers two cases: no branch matched, or the chosen provider's hasCallback() is
            // false. The generic, system and default providers are then tried in turn, and the
            // result replaces the cached provider.
            if (null == IdProviderHolder.provider || !IdProviderHolder.provider.hasCallback()) {
                provider = new GenericIdProvider(ctx);
                if (!provider.hasCallback()) {
                    provider = new SystemIdProvider(ctx);
                    if (!provider.hasCallback()) {
                        provider = new DefaultIdProvider();
                    }
                }
                IdProviderHolder.provider = provider;
            } else {
                provider = IdProviderHolder.provider;
            }
        } else {
            provider = IdProviderHolder.provider;
        }
        // Registering the callback is the last step, after the provider is settled and cached.
        provider.setCallback(callback);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so any exception
     * counts as "not installed".
     */
    private static boolean hasPackage(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    /**
     * Only "sha1" and "md5" are recognised; any other type is logged and returns the input
     * unchanged. The result is null if the algorithm is unavailable.
     */
    private String getHashString(String info, String type) {
        /*
         * 将传入的info通过type加密算法，进行消息的摘要，也就是对info进行hash运算。
         */
        int i;
        StringBuffer sb = new StringBuffer();

        try {
            MessageDigest md = null;
            if (type.equals("sha1")) {
                md = MessageDigest.getInstance("SHA-1");
            } else if (type.equals("md5")) {
                md = MessageDigest.getInstance("MD5");
            } else {
                Log.e(TAG, "Algorithm is error: " + type);
                return info;
            }

            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            md.update(info.getBytes());
            byte[] digestResult = md.digest();

            for (i = 0; i < digestResult.length; i++) {
                // The mask turns the signed byte into 0–255 before hex formatting. For example,
                // byte -1 becomes 255 and prints "ff", while byte 10 prints "a" and is padded to
                // "0a". Sixteen MD5 bytes therefore give 32 characters.
                int temp = digestResult[i] & 0xFF;
                String tempStr = Integer.toHexString(temp);
                if (tempStr.length() < 2) sb.append(0);
                sb.append(tempStr);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Used SHA-1 encript failed!");
            e.printStackTrace();
            return null;
        }

        return sb.toString();
    }

    /**
     * Overwrites mIMEI on every call, including with null, so an earlier value is not kept.
     */
    @SuppressLint("MissingPermission")
    private void getImeiId() {
        String imeiString = null;
        // From API 29 (Q) this code never tries the IMEI, and the result is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            /**获取手机的互联网设备识别码**/
            TelephonyManager tm = null;
            PackageManager pkgManager = mContext.getPackageManager();

            tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Both the package manager check and the self-permission check must report
            // READ_PHONE_STATE as granted before getImei is called.
            if (pkgManager.checkPermission(Manifest.permission.READ_PHONE_STATE, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                if (tm != null) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            imeiString = tm.getImei();
                        } catch (NoSuchMethodError ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        this.mIMEI = imeiString;
    }

    /**
     * Must run before getAssitantInfo, getCollectTime, getDeviceName and getManufacturer. Until
     * then those return null, or "unknown" for the device name.
     */
    public void collectHardwareInfo() {
        mManufacturer = Build.MANUFACTURER;
        getImeiId();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, mDeviceName keeps its previous value, which starts as null.
        if (bluetoothAdapter != null) {
            // From API 31 (S) reading the adapter name needs BLUETOOTH_CONNECT. If either
            // permission check fails, the name is cleared to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PackageManager pkgManager = mContext.getPackageManager();
                if (pkgManager.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, mContext.getPackageName()) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    mDeviceName = null;
                } else {
                    mDeviceName = bluetoothAdapter.getName();
                }
            } else {
                mDeviceName = bluetoothAdapter.getName();
            }
        }

        Date date = new Date();
        // The collection time is a four-digit year, month and day separated by dots, then a
        // 24-hour time in the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        mCollectTime = formatter.format(date);

    }

    /**
     * Returns "manufacturer=<value>" when no IMEI was read, or "IMEI=<value>;manufacturer=<value>"
     * otherwise. Each value passes through Utils.getBase64 and comes from the last
     * collectHardwareInfo or getIMEI call.
     */
    public String getAssitantInfo() {
        StringBuilder assitantInfo;
        if (mIMEI == null)
            assitantInfo = new StringBuilder("manufacturer=").append(Utils.getBase64(mManufacturer));
        else
            assitantInfo = new StringBuilder("IMEI=").append(Utils.getBase64(mIMEI)).append(";").append("manufacturer=").append(Utils.getBase64(mManufacturer));
        return assitantInfo.toString();
    }

    public String getCollectTime() {
        return mCollectTime;
    }

    public String getDeviceName() {
        // Null occurs when collection hasn't run, Bluetooth access was denied, or no adapter
        // exists; all three give "unknown".
        if (this.mDeviceName == null) {
            return "unknown";
        } else {
            return this.mDeviceName;
        }
    }

    /**
     * Re-reads the IMEI on every call and updates the value getAssitantInfo uses.
     */
    public String getIMEI() {
        getImeiId();
        return mIMEI;
    }

    public String getManufacturer() {
        return mManufacturer;
    }
}
