/*
 * Stores app settings in SharedPreferences through static getter and setter pairs, each taking a
 * Context so any component can call them. Most settings live in their own private preferences
 * file, whose name is the same string as the key stored inside it. The disconnect-relogin flag
 * instead lives in the file named by PREFERENCE_KEY_FILE_NAME. Permission bookkeeping shares one
 * file, keyed by permission name. Writes use apply, which updates memory at once and saves in the
 * background, except the device setting, which uses commit. A getter sees its setter's value only
 * while both use the same file and key.
 */
package com.torbezo.trustaccess.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceKeyConfig {
    /**
     * Most of these strings serve both as a preferences file name and as the key inside that file,
     * so renaming one leaves values saved under the old name unreachable.
     */
    public static String PREFERENCE_KEY_AUTO_START = "preference_key_auto_start";
    public static String PREFERENCE_KEY_BOOT_AUTO_START = "preference_key_boot_auto_start";
    public static String PREFERENCE_KEY_FILE_NAME = "preference_key_file_name";
    public static String PREFERENCE_KEY_DISCONNECT_LOGIN_AGAIN = "preference_key_disconnect_login_again";
    public static String PREFERENCE_KEY_ALGORITHM_STANDARD = "preference_key_algorithm_standard";
    public static String PREFERENCE_KEY_AUTO_CHECK_SOFTWARE_UPDATE = "preference_key_auto_check_software_update";
    public static String PREFERENCE_KEY_LONGMAI_DEVICE_CONFIG = "preference_key_longmai_device_config";
    public static String PREFERENCE_KEY_LANGUAGE_CONFIG = "preference_key_language_config";
    public static String PREFERENCE_KEY_VERSIONCODE = "preference_key_versioncode";
    public static String PREFERENCE_KEY_PERMISSION_FILE_NAME = "preference_key_permission_file_name";
    public static String PREFERENCE_KEY_PRIVACY = "preference_key_privacy";

    /**
     * Defaults to true when nothing is stored, so auto start is on until setAutoStart writes
     * false.
     */
    public static boolean IsAutoStart(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_KEY_AUTO_START, Context.MODE_PRIVATE);
        return preference.getBoolean(PREFERENCE_KEY_AUTO_START, true);
    }

    public static void setAutoStart(Context context, boolean autoStart) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_KEY_AUTO_START, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PreferenceKeyConfig.PREFERENCE_KEY_AUTO_START, autoStart);
        editor.apply();
    }

    /**
     * Like IsAutoStart, this defaults to true before any value has been saved.
     */
    public static boolean IsBootAutoStart(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_KEY_BOOT_AUTO_START, Context.MODE_PRIVATE);
        return preference.getBoolean(PREFERENCE_KEY_BOOT_AUTO_START, true);
    }

    public static void setBootAutoStart(Context context, boolean autoStart) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_KEY_BOOT_AUTO_START, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PreferenceKeyConfig.PREFERENCE_KEY_BOOT_AUTO_START, autoStart);
        editor.apply();
    }

    /**
     * Reads from the shared file named by PREFERENCE_KEY_FILE_NAME, not a file named after its own
     * key, and defaults to false.
     */
    public static boolean IsDisconnectLoginAgain(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_FILE_NAME, Context.MODE_PRIVATE);
        return preference.getBoolean(PreferenceKeyConfig.PREFERENCE_KEY_DISCONNECT_LOGIN_AGAIN, false);
    }

    public static void setDisconnectLoginAgain(Context context, boolean isAgain) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PreferenceKeyConfig.PREFERENCE_KEY_DISCONNECT_LOGIN_AGAIN, isAgain);
        editor.apply();
    }

    /**
     * Defaults to false until setGuoMiStandard stores a value in the algorithm-standard file.
     */
    public static boolean IsGuoMiStandard(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_ALGORITHM_STANDARD, Context.MODE_PRIVATE);
        return preferences.getBoolean(PreferenceKeyConfig.PREFERENCE_KEY_ALGORITHM_STANDARD, false);
    }

    public static void setGuoMiStandard(Context context, boolean isGuoMiStandard) {
        SharedPreferences preferences = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_ALGORITHM_STANDARD, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PreferenceKeyConfig.PREFERENCE_KEY_ALGORITHM_STANDARD, isGuoMiStandard);
        editor.apply();
    }

    /**
     * Defaults to true, so update checks run unless the user has turned them off.
     */
    public static boolean IsAutoCheckSoftwareUpdate(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_AUTO_CHECK_SOFTWARE_UPDATE, Context.MODE_PRIVATE);
        return preference.getBoolean(PREFERENCE_KEY_AUTO_CHECK_SOFTWARE_UPDATE, true);
    }

    /**
     * ischeck is a boxed Boolean; passing null throws NullPointerException while unboxing, before
     * anything is written.
     */
    public static void setAutoCheckSoftwareUpdate(Context context, Boolean ischeck) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_AUTO_CHECK_SOFTWARE_UPDATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PreferenceKeyConfig.PREFERENCE_KEY_AUTO_CHECK_SOFTWARE_UPDATE, ischeck);
        editor.apply();
    }

    /**
     * Returns null when no device string has been stored yet.
     */
    public static String getLongmaiDevice(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_LONGMAI_DEVICE_CONFIG, Context.MODE_PRIVATE);
        return preference.getString(PreferenceKeyConfig.PREFERENCE_KEY_LONGMAI_DEVICE_CONFIG, null);
    }

    /**
     * Uses commit rather than apply, so the write happens synchronously and the returned flag
     * tells the caller whether it was saved.
     */
    public static boolean setLongmaiDevice(Context context, String device) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_LONGMAI_DEVICE_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(PreferenceKeyConfig.PREFERENCE_KEY_LONGMAI_DEVICE_CONFIG, device);
        return editor.commit();
    }

    /**
     * Returns 0 when no language has been stored, so 0 is what callers see on first run.
     */
    public static int getLanguage(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_LANGUAGE_CONFIG, Context.MODE_PRIVATE);
        return preference.getInt(PreferenceKeyConfig.PREFERENCE_KEY_LANGUAGE_CONFIG, 0);
    }

    public static void setLanguage(Context context, int language) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_LANGUAGE_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(PreferenceKeyConfig.PREFERENCE_KEY_LANGUAGE_CONFIG, language);
        editor.apply();
    }

    /**
     * A result of 0 means setVersionCode has not stored a value yet.
     */
    public static long getVersionCode(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_VERSIONCODE, Context.MODE_PRIVATE);
        return preference.getLong(PreferenceKeyConfig.PREFERENCE_KEY_VERSIONCODE, 0L);
    }

    public static void setVersionCode(Context context, long versioncode) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_VERSIONCODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(PreferenceKeyConfig.PREFERENCE_KEY_VERSIONCODE, versioncode);
        editor.apply();
    }

    /**
     * Reads the boolean stored under the PREFERENCE_KEY_VERSIONCODE key name inside the privacy
     * file, defaulting to false. setPrivacy writes that same key in the same file, so the two must
     * change together.
     */
    public static boolean getPrivacy(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_PRIVACY, Context.MODE_PRIVATE);
        return preference.getBoolean(PreferenceKeyConfig.PREFERENCE_KEY_VERSIONCODE, false);
    }

    public static void setPrivacy(Context context, boolean privacy) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_PRIVACY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(PreferenceKeyConfig.PREFERENCE_KEY_VERSIONCODE, privacy);
        editor.apply();
    }

    /**
     * The key is the permission string plus "_manual_deny", for example
     * "android.permission.CAMERA_manual_deny". This keeps it apart from the request time stored
     * under the bare permission name in the same file.
     */
    public static boolean getPermissionManualDeny(Context context, String permission) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_KEY_PERMISSION_FILE_NAME, Context.MODE_PRIVATE);
        return preference.getBoolean(permission + "_manual_deny", false);
    }

    public static void setPermissionManualDeny(Context context, String permission, boolean isManualDeny) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_PERMISSION_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(permission + "_manual_deny", isManualDeny);
        editor.apply();
    }

    /**
     * Returns true when more than 48 hours have passed since recordPermissionRequestTime stored a
     * time for this permission. A permission that was never recorded reads 0, so it always passes.
     */
    public static boolean checkPermissionMayRequestAgain(Context context, String permission) {
        SharedPreferences preference = context.getSharedPreferences(PREFERENCE_KEY_PERMISSION_FILE_NAME, Context.MODE_PRIVATE);
        long requestTime = preference.getLong(permission, 0L);
        // 48*60*60*1000 = 172,800,000 ms, which fits in int arithmetic before being widened to
        // long.
        final long offset = 48 * 60 * 60 * 1000;
        // The comparison is strict, so exactly 48 hours after the recorded time still returns
        // false.
        return (System.currentTimeMillis() - requestTime) > offset;
    }

    /**
     * Saves the current wall-clock time under the bare permission name, the entry
     * checkPermissionMayRequestAgain reads back.
     */
    public static void recordPermissionRequestTime(Context context, String permission) {
        SharedPreferences preference = context.getSharedPreferences(PreferenceKeyConfig.PREFERENCE_KEY_PERMISSION_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong(permission, System.currentTimeMillis());
        editor.apply();
    }
}
