/*
 * Exposes the request code as a setter that stores it as BaseRequest's four-byte message type.
 */
package com.torbezo.trustaccess.sdks;

/**
 * 认证类请求；请求码即 BaseRequest 的消息类型。
 */
public class AuthRequest extends BaseRequest {

    public void setRequestCode(int requestCode) {
        setMsgType(requestCode);
    }
}
