/*
 * Holds three login options: whether SMS password reset is on, whether a verification code is
 * required, and the code length. It is a plain holder with no checks, so each field keeps whatever
 * value was last set, and the fields start as false, false and 0 until a setter runs.
 */
package com.torbezo.trustaccess.sdks.data.profile;

/**
 * 全局配置信息
 */
public class Globalconfig {
    private boolean usePwdResetBySms; // 是否开启短信找回密码
    private boolean useVerifyCode; // 标识是否启用验证码
    private int verifycodeLen; // 验证码长度

    /**
     * 获取验证码长度
     * @return
     */
    public int getVerifycodeLen() {
        return verifycodeLen;
    }

    /**
     * 获取标识是否使用短信口令找回密码
     * @return
     */
    public boolean isUsePwdResetBySms() {
        return usePwdResetBySms;
    }

    /**
     * 获取标识是否使用验证码
     * @return
     */
    public boolean isUseVerifyCode() {
        return useVerifyCode;
    }

    /**
     * 设置标识是否使用短信口令找回密码方式
     * @param usePwdResetBySms
     */
    public void setUsePwdResetBySms(boolean usePwdResetBySms) {
        this.usePwdResetBySms = usePwdResetBySms;
    }

    /**
     * 设置标识是否使用验证码方式
     * @param useVerifyCode
     */
    public void setUseVerifyCode(boolean useVerifyCode) {
        this.useVerifyCode = useVerifyCode;
    }

    /**
     * 设置验证码长度
     * @param verifycodeLen
     */
    public void setVerifycodeLen(int verifycodeLen) {
        this.verifycodeLen = verifycodeLen;
    }

}
