/*
 * Last provider in the chain: it claims a callback so it is always taken, and its inherited
 * setCallback then reports an error.
 */
package com.torbezo.trustaccess.sdks;

/**
 * 链尾：总会回调（以错误回调），让 HardwareInfoCollector 使用自己的后备标识。
 */
public class DefaultIdProvider extends NoIdServiceProvider {

    @Override
    public boolean hasCallback() {
        return true;
    }
}
