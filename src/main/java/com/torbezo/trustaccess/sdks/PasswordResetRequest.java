/*
 * Builds the request that starts a password reset for one login name. It takes no password and
 * always sets the flag to false.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 通过用户名进行口令重置请求
 */
public class PasswordResetRequest extends BaseRequest {

    /**
     * 构造函数
     * @param loginName 用户名
     */
    public PasswordResetRequest(String loginName){
        setFlag(false);
        setAuthState(AuthStateManager.AuthState.VENUSTECH_BEGIN_PWDFORGET_RESET);
        setParams(new Object[]{loginName});
        setMsgType(38);
    }

}
