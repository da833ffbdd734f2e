/*
 * Reads a system property through reflection, returning def when the class or method is missing,
 * the call throws, or the result is null.
 */
package com.torbezo.trustaccess.sdks;

/**
 * 读取系统属性（android.os.SystemProperties 为隐藏 API，经反射调用）。
 */
public class SystemPropertyReader {

    public static String getProperty(String key, String def) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            return value == null ? def : (String) value;
        } catch (Exception e) {
            return def;
        }
    }
}
