/*
 * Provider that reports no callback; if setCallback is still called, it fails at once with an
 * error naming the concrete subclass.
 */
package com.torbezo.trustaccess.sdks;

/**
 * 不知道厂商如何给出标识：没有回调；若仍被调用则报告错误，
 * HardwareInfoCollector 随后走自己的后备（Android ID、已存 GUID、新 UUID）。
 */
public class NoIdServiceProvider implements CallbackRegistry {

    @Override
    public void setCallback(Callback cb) {
        cb.onOAIDGetError(new UnsupportedOperationException(getClass().getSimpleName() + ": no device id service"));
    }

    @Override
    public boolean hasCallback() {
        return false;
    }
}
