/*
 * Keeps the current user's login details and option flags in one lazily created shared instance,
 * obtained through getUserProfile. The setters turn integer codes into booleans or enum values
 * when they are called. The authentication-method code is stored raw and tested bit by bit against
 * userTypeMap. VpnProfile reads the major version kept here to decide whether web resources are
 * shown.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import java.util.EnumMap;

public class UserProfile {
	private static UserProfile mSignleInstance = null;
	private SUPPORTENTRYPT_TYPE  supportPwdAuthType  = SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_BASE64;
	private SUPPORTENTRYPT_TYPE  supportPwdChangeType  = SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_BASE64;

	/**
	 * Each user type gets its own power-of-two bit, so several types can be combined in one int.
	 * userTypeMap already exists here because field initializers run before the constructor body.
	 */
	private UserProfile(){
		userTypeMap.put(INTERGRATION_USER_TYPE.USER_TYPE_PASSWORD, 1);
		userTypeMap.put(INTERGRATION_USER_TYPE.USER_TYPE_CERTIFICATE, 2);
		userTypeMap.put(INTERGRATION_USER_TYPE.USER_TYPE_SMS, 4);
		userTypeMap.put(INTERGRATION_USER_TYPE.USER_TYPE_DYNAMIC, 8);
		userTypeMap.put(INTERGRATION_USER_TYPE.USER_TYPE_HARDWAREID, 16);
		userTypeMap.put(INTERGRATION_USER_TYPE.USER_TYPE_BINDIP, 32);
		userTypeMap.put(INTERGRATION_USER_TYPE.USER_TYPE_BINDMAC, 64);
	}

	/**
	 * Creates the instance on the first call and hands back that same one on every later call.
	 */
	public static UserProfile getUserProfile(){
		if(mSignleInstance == null){
			mSignleInstance = new UserProfile();
		}
		return mSignleInstance;
	}

	private String mUserName;
	private String mPassword;
	private String mHostid;
	private int mIntergrationUserType;
	private String mClientJumpPskey;
	/**
	 * Both versions stay at -1 until their setters are called.
	 */
	private int mVersionMajor = -1;
	private int mVersionMinor = -1;
	private boolean mIsNeedCollectMachineInfo;
	private long mLoginTime;

	private int mDetectInterval = 180;
	
	private EnumMap<INTERGRATION_USER_TYPE, Integer> userTypeMap = new EnumMap<INTERGRATION_USER_TYPE, Integer>(
			INTERGRATION_USER_TYPE.class);
	
	private boolean mEnablePasswordReset;

	public enum INTERGRATION_USER_TYPE {
		USER_TYPE_PASSWORD, // 密码
		USER_TYPE_CERTIFICATE, // 证书
		USER_TYPE_SMS, // 短信
		USER_TYPE_DYNAMIC, // 动态密码
		USER_TYPE_HARDWAREID, // 硬件特征码
		USER_TYPE_BINDIP, // 绑定固定IP
		USER_TYPE_BINDMAC, // 绑定固定MAC
	}

	// 返回用户名
	public String getUserName() {
		return mUserName;
	}

	// 设置用户名
	public void setUserName(String userName) {
		mUserName = userName;
	}

	// 返回密码
	public String getPassword() {
		return mPassword;
	}

	// 设置密码
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public String getHostId(){
		return mHostid;
	}

	public void setHostId(String hostid){
		mHostid = hostid;
	}	
	
	// 设置认证方式
	public void setIntergrationUserType(int userType) {
		mIntergrationUserType = userType;
	}

	// 获得认证方式
	public boolean getIntergrationUserType(INTERGRATION_USER_TYPE type) {
		return (mIntergrationUserType & userTypeMap.get(type)) != 0;
	}

	// 获取客户端跳转PSKEY
	public String getClientJumpPskey() {
		return mClientJumpPskey;
	}

	// 设置客户端跳转PSKEY
	public void setClientJumpPskey(String mClientJumpPskey) {
		this.mClientJumpPskey = mClientJumpPskey;
	}

	public int getVersionMajor() {
		return mVersionMajor;
	}

	public void setVersionMajor(int versionMajor) {
		mVersionMajor = versionMajor;
	}

	public int getVersionMinor() {
		return mVersionMinor;
	}

	public void setVersionMinor(int versionMinor) {
		mVersionMinor = versionMinor;
	}

	/**
	 * 是否采集客户端机器信息
	 */
	public boolean isNeedCollectMachineInfo() {
		return mIsNeedCollectMachineInfo;
	}

	public void setNeedCollectMachineInfo(int needCollectMachineInfo) {
		// Only exactly 1 enables collection; 0, 2 or any other value disables it.
		mIsNeedCollectMachineInfo = needCollectMachineInfo == 1;
	}
	
	public long getLoginTime(){
		return mLoginTime;
	}
	
	public void setLoginTime(long time){
		mLoginTime = time;
	}

	/**
	 * 探测时间间隔
	 */
	public int getDetectInterval() {
		return mDetectInterval;
	}
	
	/**
	 * 探测时间间隔
	 */
	public void setDetectInterval(int detectInterval) {
		this.mDetectInterval = detectInterval;
	}

	public void setEnablePasswordReset(int resetFlag){
		// Only the lowest bit counts, so 3 enables reset and 2 disables it.
		mEnablePasswordReset = (resetFlag & 0x1) == 1;
	}
	
	public void setEnablePasswordReset(boolean enableReset){
		mEnablePasswordReset = enableReset;
	}
	
	public boolean isEnablePasswordReset(){
		return mEnablePasswordReset;
	}
	
	public enum SUPPORTENTRYPT_TYPE{
		ENCRYPT_TYPE_PLAIN,
		ENCRYPT_TYPE_BASE64,
		ENCRYPT_TYPE_BASE64_AES,
	}

	/**
	 * Codes 0, 1 and 2 select plain, Base64 and Base64 with AES. Any other code leaves the current
	 * value in place, and that value starts as Base64.
	 */
	public void setSupportPwdChangeType(int authTypeFlag){
		switch(authTypeFlag)
		{
		case 0: supportPwdChangeType = SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_PLAIN;
			break;
		case 1: supportPwdChangeType = SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_BASE64;
			break;
		case 2: supportPwdChangeType = SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_BASE64_AES;
			break;
		}
	}

	/**
	 * Uses the same code mapping as setSupportPwdChangeType but updates only the authentication
	 * setting.
	 */
	public void setSupportPwdAuthType(int authTypeFlag){
		switch(authTypeFlag)
		{
		case 0: supportPwdAuthType = SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_PLAIN;
			break;
		case 1: supportPwdAuthType = SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_BASE64;
			break;
		case 2: supportPwdAuthType = SUPPORTENTRYPT_TYPE.ENCRYPT_TYPE_BASE64_AES;
			break;
		}
	}

	public SUPPORTENTRYPT_TYPE getSupportPwdChangeType(){
		return supportPwdChangeType;
	}

	public SUPPORTENTRYPT_TYPE getSupportPwdAuthType(){
		return supportPwdAuthType;
	}
}
