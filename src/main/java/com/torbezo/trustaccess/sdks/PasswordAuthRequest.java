/*
 * Builds the login request carrying the user name and password, and passes the first-login flag
 * through. Constructing it also stores the name in the shared UserProfile instance.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 登陆口令认证请求
 */
public class PasswordAuthRequest extends BaseRequest {

    /**
     * 构造函数
     * @param name 用户名
     * @param pwd 用户密码
     * @param isFirstLogin 是否首次登陆
     */
    public PasswordAuthRequest(String name, String pwd, boolean isFirstLogin){
        setFlag(isFirstLogin);
        setAuthState(AuthStateManager.AuthState.BEGIN_TO_PASSWORD_AUTH);
        setMsgType(10);
        UserProfile.getUserProfile().setUserName(name);
        setParams(new Object[]{name,pwd});
    }
}
