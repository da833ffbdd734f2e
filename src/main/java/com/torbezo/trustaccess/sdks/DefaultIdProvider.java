package com.torbezo.trustaccess.sdks;

/**
 * 没有可用的厂商标识服务：报告错误，HardwareInfoCollector 随后走自己的后备（Android ID、已存 GUID、新 UUID）。
 * 不知道取标识方式的厂商提供者都继承它。
 */
public class DefaultIdProvider implements CallbackRegistry {

    @Override
    public void setCallback(Callback cb) {
        cb.onOAIDGetError(new UnsupportedOperationException(getClass().getSimpleName() + ": no device id service"));
    }

    @Override
    public boolean hasCallback() {
        return false;
    }
}
