package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 修改用户口令请求
 */
public class ModifyPasswordRequest extends BaseRequest {

    /**
     * 构造函数
     * @param oldPassword 旧口令
     * @param newPassword 新口令
     * @param isFirstLogin 是否是首次登陆修改口令
     */
    public ModifyPasswordRequest(String oldPassword, String newPassword, boolean isFirstLogin){
        // A first-login password change and a normal change use different auth states and message
        // types: 22 versus 23.
        if(isFirstLogin == true){
            setAuthState(AuthStateManager.AuthState.BEGIN_TO_FIRSTLOGIN_MODIFYPASSWD);
            setMsgType(22);
        }else{
            setAuthState(AuthStateManager.AuthState.MODIFY_PASSWD);
            setMsgType(23);
        }
        // The old and new passwords are always passed in this order, whichever message type is used.
        setParams(new Object[]{oldPassword,newPassword});
    }
}
