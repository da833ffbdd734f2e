/*
 * Builds the request that asks for an SMS code during password recovery. It sends the login name
 * and then the entered verification code, and it always sets the flag to true.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 短信验证码请求
 */
public class SendSmsCodeRequest extends BaseRequest {

    /**
     * 构造函数
     * @param loginName 用户名
     * @param verfiCodeStr 验证码内容字符串
     */
    public SendSmsCodeRequest(String loginName, String verfiCodeStr){
        setFlag(true);
        setAuthState(AuthStateManager.AuthState.VENUSTECH_BEGIN_PWDFORGET_SENDSMC);
        setParams(new Object[]{loginName, verfiCodeStr});
        setMsgType(36);
    }

}
