/*
 * Carries one authentication request as a serializable object. It holds the auth state, the
 * message type encoded as four big-endian bytes, a flag, and positional arguments. Subclasses fill
 * these in their constructors, and the MSG_ constants are the message types they use.
 */
package com.torbezo.trustaccess.sdks;

import com.torbezo.trustaccess.sdks.logic.AuthStateManager;

import java.io.Serializable;

/**
 * 认证请求的基类：AuthService 从 Intent 中取出后，把 state、data（消息类型）、flag、args 交给 native commonAuth。
 * 消息类型常量也供 native 替身读取。
 */
public class BaseRequest implements Serializable {

    public static final int MSG_DEFAULT_VSG_PARAM = 3;
    public static final int MSG_VERIFY_CODE_STATUS = 4;
    public static final int MSG_VERIFY_CODE_IMAGE = 5;
    public static final int MSG_VERIFY_CODE_VERIFY = 6;
    public static final int MSG_USERNAME_PASSWORD_VERIFY_CODE = 11;
    public static final int MSG_USERNAME_PASSWORD_CHALLENGE = 12;
    public static final int MSG_CERT_AUTH_P12 = 13;
    public static final int MSG_CERT_AUTH_SM2 = 14;
    public static final int MSG_CERT_AUTH_EXTERNAL = 15;
    public static final int MSG_DYNAMIC_TOKEN = 16;
    public static final int MSG_SMS = 18;
    public static final int MSG_TERMINAL = 19;
    public static final int MSG_REGISTER_INFO = 20;
    public static final int MSG_USER_LOGOUT = 24;
    public static final int MSG_MODIFY_SSO = 25;
    public static final int MSG_DELETE_SSO = 26;
    public static final int MSG_DATE_GMT = 27;
    public static final int MSG_UPDATE_VERSION_XML = 28;
    public static final int MSG_UPDATE_APK = 29;

    public AuthStateManager.AuthState state;
    // 消息类型，4 字节大端
    public byte[] data;
    public boolean flag;
    /**
     * The order of the arguments is set by each subclass; for example, ModifySsoAuth passes mapid,
     * username, password.
     */
    public Object[] args;

    public void setAuthState(AuthStateManager.AuthState authState) {
        this.state = authState;
    }

    public void setMsgType(int msgType) {
        // For example, 27 becomes {0,0,0,27} and 300 becomes {0,0,1,44}; ByteUtils.toInt turns
        // these back into the int.
        this.data = new byte[]{(byte) (msgType >> 24), (byte) (msgType >> 16), (byte) (msgType >> 8), (byte) msgType};
    }

    public void setParams(Object[] params) {
        this.args = params;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
