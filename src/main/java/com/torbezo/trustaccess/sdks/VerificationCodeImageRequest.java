/*
 * Builds the request for a verification-code image. It sets no parameters, only the flag, auth
 * state and message type.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

/**
 * 获取验证码图片的请求
 */
public class VerificationCodeImageRequest extends BaseRequest {

    /**
     * 构造函数
     */
    public VerificationCodeImageRequest(){
        setFlag(false);
        setAuthState(AuthStateManager.AuthState.BEGIN_GET_VERIFICATION_CODE_IMAGE);
        setMsgType(35);
    }

}
