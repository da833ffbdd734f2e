/*
 * Static slot for the chosen provider; it stays null until some code assigns it.
 */
package com.torbezo.trustaccess.sdks;

/**
 * 缓存选中的设备标识提供者，HardwareInfoCollector 只选一次。
 */
public class IdProviderHolder {
    public static CallbackRegistry provider;
}
