/*
 * Acts as the single Java-side entry point of a VPN client SDK; it hands nearly every operation to
 * static methods of AuthService, VpnProfile or VenustechTunnelService. authStart reads the
 * credentials for one authentication type from a Bundle into instance fields, and authDispatcher
 * then turns those fields into a request object for AuthService.startAuth. sharedLogin and logout
 * scan installed packages for other apps that expose the same AuthService class. They bind to them
 * one at a time, and the package index is shared between checkServiceLoop and
 * GetSharedAuthInfoConnection, which moves the index forward after each failed attempt. Gateway
 * and hardware-mark results reach registered listeners, the first two kinds through Handler posts.
 * initContext must run first, because several paths use the static context it stores.
 */
package com.torbezo.trustaccess.sdks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torbezo.trustaccess.sdks.data.profile.TerminalRegisterInfo;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.HardwareInfoCollector;
import com.torbezo.trustaccess.sdks.logic.VenustechTunnelService;
import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;

/**
 * The instance is obtained through getInstance; its fields keep the values from the most recent
 * authStart or setter call, and later dispatches reuse them until they are overwritten.
 */
public class VSGService {
	/**
	 * Values for CertParamKey.EXTERNALCERTUSEABLE; authDispatcher passes true to the external
	 * CertAuthRequest only when the stored value equals ENC, so SIGN or any other string gives
	 * false.
	 */
	public interface CertExternalCertUsable {
		public static final String ENC = "certexternalcertusable_enc";
		public static final String SIGN = "certexternalcertusable_sign";
	}

	/**
	 * Bundle keys that authStart reads for the CERTIFICATE type; which keys are required depends
	 * on the storage type and on the GuoMi flag set earlier by commonParamInit.
	 */
	public interface CertParamKey {
		public static final String CERTSTORAGETYPE = "certparamkey_certstoragetype";
		public static final String EXTERNALCERTAPPLICATIONNUM = "certparamkey_externalcertapplicationnum";
		public static final String EXTERNALCERTCONTAINERNUM = "certparamkey_externalcertcontainernum";
		public static final String EXTERNALCERTPIN = "certparamkey_externalcertpin";
		public static final String EXTERNALCERTUSEABLE = "certparamkey_externalcertuseable";
		public static final String LOCALCERTENCCERT = "certparamkey_localcertenccert";
		public static final String LOCALCERTENCCERTENCRYPTED = "certparamkey_localcertenccertencrypted";
		public static final String LOCALCERTENCCERTPASSWORD = "certparamkey_localcertenccertpassword";
		public static final String LOCALCERTP12CERT = "certparamkey_localcertp12cert";
		public static final String LOCALCERTP12ENCRYPTED = "certparamkey_localcertp12encrypted";
		public static final String LOCALCERTP12PASSWORD = "certparamkey_localcert12certpassword";
		public static final String LOCALCERTSIGNCERT = "certparamkey_localcertsigncert";
		public static final String LOCALCERTSIGNCERTENCRYPTED = "certparamkey_localcertsigncertencrypted";
		public static final String LOCALCERTSIGNCERTPASSWORD = "certparamkey_localcertsigncertpassword";
	}

	/**
	 * Only LOCAL is checked explicitly: authStart and authDispatcher treat any other storage-type
	 * string as external storage, not just EXTERNAL.
	 */
	public interface CertStorageType {
		public static final String EXTERNAL = "certstoragetype_external";
		public static final String LOCAL = "certstoragetype_local";
	}

	/**
	 * Values for Key.AUTHTYPE; authDispatcher compares against string literals that equal these
	 * constants, so changing a value here without changing the matching literal there leaves that
	 * type with no request started.
	 */
	public interface AuthenticateType {
		public static final String ANONYMITY = "authenticatetype_anonymity";
		public static final String CERTIFICATE = "authenticatetype_certificate";
		public static final String DELETESSO = "authenticatetype_deletesso";
		public static final String DYNAMICTOKEN = "authenticatetype_dynamictoken";
		public static final String FIRSTLOGINPWDCHANGE = "authenticatetype_firstloginpwdchange";
		public static final String GETDATEGMT = "authenticatetype_getdategmt";
		public static final String GETUPDATEAPK = "authenticatetype_getupdateapk";
		public static final String GETUPDATEVERSIONXML = "authenticatetype_getupdateversionxml";
		public static final String LOGINALREADYTERMINALCOLLECTINFO = "authenticatetype_loginalreadyterminalcollectinfo";
		public static final String MODIFYSSO = "authenticatetype_modifysso";
		public static final String PWDCHANGE = "authenticatetype_pwdchange";
		// 密码找回相关认证接口（获取验证码图片、发送验证短信、密码找回、重置密码）
		public static final String PWDFORGETGETVERIFYCODEIMGAUTH = "authenticatetype_pwdforgetgetverifycodeimgauth";
		public static final String PWDFORGETRESETAUTH = "authenticatetype_pwdforgetresetauth";
		public static final String PWDFORGETSENDSMCAUTH = "authenticatetype_pwdforgetsendsmcauth";
		public static final String PWDFORGETVERIFYSMCAUTH = "authenticatetype_pwdforgetverifysmcauth";
		public static final String SENDSMS = "authenticatetype_sendsms";
		public static final String SMS = "authenticatetype_sms";
		public static final String TERMINAL = "authenticatetype_terminal";
		public static final String TERMINALCOLLECTINFO = "authenticatetype_terminalcollectinfo";
		/**
		 * The value does not repeat the constant name; authDispatcher matches this value and
		 * starts a RegisterInfoAuth for it.
		 */
		public static final String TERMINALGETREGISTERINFO = "authenticatetype_getregisterinfo";
		public static final String USERLOGOUT = "authenticatetype_userlogout";
		public static final String USERNAMEPASSWORD = "authenticatetype_usernamepassword";
		public static final String USERNAMEPASSWORDCHALLENGE = "authenticatetype_usernamepasswordchallenge";
		public static final String USERNAMEPASSWORDVERIFYCODE = "authenticatetype_usernamepasswordverifycode";
		public static final String VERIFYCODEGETIMAGE = "authenticatetype_verifycodegetimage";
		public static final String VERIFYCODEGETSTATUS = "authenticatetype_verifycodegetstatus";
		public static final String VERIFYCODEVERIFY = "authenticatetype_verifycodeverify";
	}

	/**
	 * Flag values carried as strings inside Bundles; commonParamInit treats TRUE as true and any
	 * other string as false.
	 */
	public interface BooleanType {
		public static final String FALSE = "booleantype_false";
		public static final String TRUE = "booleantype_true";
	}

	/**
	 * Bundle keys read by authStart and commonParamInit; a key that a type does not require is
	 * ignored for that type.
	 */
	public interface Key {
		public static final String AUTHTYPE = "key_authtype";
		public static final String DYNAMICTOKEN = "key_dynamictoken";
		/**
		 * authStart reads this with a default of true, so leaving it out of the Bundle counts as a
		 * first login.
		 */
		public static final String ISFRISTLOGINAUTH = "key_isfristloginauth";
		public static final String LANGUAGETYPE = "key_languagetype";
		public static final String NEWPASSWORD = "key_newpassword";
		public static final String OLDPASSWORD = "key_oldpassword";
		public static final String PASSWORD = "key_password";
		public static final String PASSWORDCHALLENGE = "key_passwordchallenge";
		// 设置客户端日志地址接口
		public static final String SDKLOGPATH = "key_sdklogpath";
		public static final String SMS = "key_sms";
		public static final String SSOMAPID = "key_ssomapid";
		public static final String SSOPASSWORD = "key_ssopassword";
		public static final String SSOUSERNAME = "key_ssousername";
		public static final String TERMINALCOLLECTINFO = "key_terminalcollectinfo";
		// 国密开关
		public static final String USEGUOMISTANDARD = "key_useguomistandard";
		public static final String USERNAME = "key_username";
		public static final String VERIFYCODE = "key_verifycode";
	}

	/**
	 * ENGLISH is sent to native code as flag 1 and reported by getLanguageType as 2; any other
	 * string counts as Chinese (flag 0, reported as 1).
	 */
	public interface LanguageType {
		public static final String CHINESE = "languagetype_chinese";
		public static final String ENGLISH = "languagetype_english";
	}

	// result codes reported to SetGatewayInfoListener
	public enum SetGatewayInfoRetCode {
		/**
		 * Only SETGATEWAYINFO_SUCCESS makes notifySetGatewayInfoListeners copy mGateway into the
		 * VpnProfile after the callbacks have run.
		 */
		SETGATEWAYINFO_SUCCESS, SETGATEWAYINFO_RESOLVE_FAILED, SETGATEWAYINFO_UNREACHABLE, SETGATEWAYINFO_MIDDLE_ATTACK, SETGATEWAYINFO_CONNECT_SSL_ERROR
	};

	public interface NCParamKey {
		public static final String NOTIFICATEICON = "ncparamkey_notificateicon";
		public static final String NOTIFICATEID = "ncparamkey_notificateid";
	}

	/**
	 * SDKEY is the only type that checkExternalKeyExist and verifyKeyPin recognise; any other
	 * string takes their fallback return.
	 */
	public interface ExternalKeyType {
		public static final String EXTERNALKEYTYPE_SDKEY = "externalkeytype_sdkey";
	}

	/**
	 * Logged when the instance is first created and when initContext runs, and returned unchanged
	 * by getVersion.
	 */
	private static final String sSDKVersion = "Version 3.1.2";

	/**
	 * Created lazily by getInstance on its first call and never cleared.
	 */
	private static VSGService mSignleInstance;

	/**
	 * Static and set once by the first initContext call; authStart, terminal requests, logout
	 * state changes and the hardware collector all read it, so they need initContext to have run.
	 */
	private static Context mContext;

	// 设置客户端日志地址接口
	private static String mSdklogPath;

	/**
	 * Set by setGatewayInfo; it reaches VpnProfile only when a SETGATEWAYINFO_SUCCESS result is
	 * delivered.
	 */
	private String mGateway;
	/**
	 * Defaults to 443 until setGatewayInfo supplies a port.
	 */
	private int mPort = 443;
	/**
	 * Credential fields that authStart fills and authDispatcher reads; they outlive each call, so
	 * for example PWDFORGETRESETAUTH replaces mPassword, which a later USERNAMEPASSWORD call then
	 * reads from its own Bundle again.
	 */
	private String mUsername;
	private String mPassword;
	private String mVerifycode;
	private String mPasswordChallenge;
	/**
	 * authStart reads this with a default of LOCAL, so a certificate Bundle without the storage
	 * key switches back to local storage.
	 */
	private String mCertStorageType;
	private String mLocalCertP12Cert;
	private String mLocalCertP12CertPassword;
	private boolean mLocalCertP12CertEncrypted;

	private String mLocalCertSignCert;
	private String mLocalCertSignCertPassword;
	private boolean mLocalCertSignCertEncrypted;

	private String mLocalCertEncCert;
	private String mLocalCertEncCertPassword;
	private boolean mLocalCertEncCertEncrypted;
	/**
	 * External-certificate settings; the PIN is required, and the two numbers default to 0 when
	 * their Bundle keys are absent.
	 */
	private String mEXternalCertPin;
	private int mExternalCertApplicationNum;
	private int mExternalCertContainernum;
	private String mExternalCertUseable;
	private String mDynamicToken;
	private String mTerminalCollectInfo;
	private String mSms;
	private String mOldPassword;
	private String mNewPassword;
	private String mSSOMapid;
	private String mSSOUsername;
	private String mSSOPassword;
	/**
	 * Defaults to true and changes only through setNetworkChangedAutoConnectNc.
	 */
	private boolean mNetworkChangedAutoConnectNc;
	/**
	 * Re-read from every authStart Bundle and passed to password and certificate requests.
	 */
	private boolean mIsFirstLoginAuth;
	private String mAuthType;
	// 判断是否启用国密
	private boolean mUseGuoMiStanard;
	// 语言选择
	private String mLanguageType;
	/**
	 * Kept alongside the native flag sent by setShowDebugInfo, and returned by showDebugInfo().
	 */
	private boolean showDebugInfo;
	/**
	 * The notification icon and both IDs are set together by setNotificationInfo, which also turns
	 * useNotificate on.
	 */
	private int mNCNotificateID;

	private int mNotificateIcon;
	private int mAuthNotificateID;
	private String mNCActivityName;
	private String mNCSessionName;
	private boolean useWindowsFloat;
	private boolean useNotificate;
	private boolean mNCUseNotificate;
	private int windowsFloatLayout;
	private int windowsFloatLayoutShowToastID;
	/**
	 * Guards initContext so that only the first context, and the log path derived from it, are
	 * kept.
	 */
	private boolean isInited;

	/**
	 * Last gateway state reported to listeners; notifyGatewayAccessibilityListeners compares
	 * against it so that only changes are announced.
	 */
	private boolean gatewayAccessibility;

	/**
	 * Keeps registration order for callbacks and ignores duplicate registrations of the same
	 * listener.
	 */
	private final LinkedHashSet<GatewayAccessibilityListener> mGatewayAccessibilityListeners;

	/**
	 * The no-argument Handler binds to the Looper of the thread that runs the constructor, and
	 * accessibility callbacks run on that thread.
	 */
	private final Handler mGatewayNetworkStateHandler;

	/**
	 * Holds a single listener: registering replaces the previous one, and setGatewayInfo registers
	 * its own HardwareMarkHandler here.
	 */
	private getHardwareMarkListener getHardwareMarkListeners;

	/**
	 * isHaveAccessResource checks NC first, then remote-app mode; accessModeUseRemoteApp can only
	 * be turned on, never off.
	 */
	private boolean accessModeUseNc;
	private boolean accessModeUseRemoteApp;

	/**
	 * Stored and returned as given; it stays null until setNcTunnelLimitedAppList is called.
	 */
	private SortedSet<String> mNcTunnelLimitedAppList;

	private int mNcTunnelLimitedAppType;

	/**
	 * Service class name that sharedLogin and logout look for in other installed packages.
	 */
	private final String AUTHSERVICE_CLASSNAME = "com.torbezo.trustaccess.sdks.logic.AuthService";

	private static final String TAG = VSGService.class.getSimpleName();

	/**
	 * Bind action shared by shared login and logout; whichever of the two ran last decides the
	 * action used by both.
	 */
	private String sAuthServiceIntentAction;
	private Context sStartServiceContext;
	private ArrayList<String> sAppPkgNamesForLogin;
	/**
	 * Index into sAppPkgNamesForLogin of the package currently bound; checkServiceLoop stores it
	 * on a successful bind, and the connection increments it after a failure.
	 */
	private int sAppIndexForLogin;
	private GetSharedAuthInfoConnection sLoginConn;
	private Context sLogoutServiceContext;
	private ArrayList<String> sAppPkgNamesForLogout;
	/**
	 * Same role as sAppIndexForLogin for the logout scan.
	 */
	private int sAppIndexForLogout;
	private GetSharedAuthInfoConnection sLogoutConn;

	/**
	 * Posts SetGatewayInfoListener callbacks to the thread that constructed the instance.
	 */
	private Handler mSetGatewayInfoHandler;

	private final LinkedHashSet<SetGatewayInfoListener> mSetGatewayInfoListeners;

	/**
	 * Sets the defaults listed in the fields and creates both Handlers, so the first getInstance
	 * call must happen on a thread that has a Looper; otherwise the Handler constructor throws.
	 */
	public VSGService() {
		mPort = 443;
		accessModeUseNc = false;
		accessModeUseRemoteApp = false;
		mUseGuoMiStanard = false;
		mNetworkChangedAutoConnectNc = true;
		mLanguageType = VSGService.LanguageType.CHINESE;
		showDebugInfo = false;
		mIsFirstLoginAuth = true;
		mCertStorageType = VSGService.CertStorageType.LOCAL;
		mExternalCertUseable = VSGService.CertExternalCertUsable.ENC;
		mNCSessionName = "TrustAccess";
		mNCUseNotificate = false;
		useNotificate = false;
		useWindowsFloat = false;
		isInited = false;
		gatewayAccessibility = false;

		mGatewayAccessibilityListeners = new LinkedHashSet<GatewayAccessibilityListener>();
		mGatewayNetworkStateHandler = new Handler();

		sAppPkgNamesForLogin = new ArrayList<String>();
		sAppIndexForLogin = 0;
		sAppPkgNamesForLogout = new ArrayList<String>();
		sAppIndexForLogout = 0;

		mSetGatewayInfoListeners = new LinkedHashSet<SetGatewayInfoListener>();
		mSetGatewayInfoHandler = new Handler();
	}

	static {
		// Native libraries are loaded when the class is first initialised; a missing library makes
		// class loading fail with UnsatisfiedLinkError before any method can run.
		System.loadLibrary("trust_charon");
		System.loadLibrary("trust_ipsec");
		System.loadLibrary("trust_tunnelbase");
		System.loadLibrary("trustcenter");
	}

	/**
	 * Clears the previous auth error, then tests the type against each literal in turn; the values
	 * are distinct, so at most one branch starts a request. An unknown type only clears the error.
	 * The request arguments come from fields that authStart filled for the same call.
	 */
	private void authDispatcher(String type) {
		AuthStateManager.getStateManager().clearAuthError();
		if (type.equals("authenticatetype_verifycodegetstatus"))
			AuthService.startAuth(new VerifyCodeStatusAuth());
		if (type.equals("authenticatetype_verifycodegetimage"))
			AuthService.startAuth(new VerifyCodeImageAuth());
		if (type.equals("authenticatetype_verifycodeverify"))
			AuthService.startAuth(new VerifyCodeVerifyAuth(mVerifycode));
		if (type.equals("authenticatetype_usernamepasswordverifycode"))
			AuthService.startAuth(new UsernamePasswordVerifyCodeAuth(mUsername,
					mPassword, mVerifycode));
		if (type.equals("authenticatetype_anonymity"))
			AuthService.startAuth(new AuthStartRequest());
		if (type.equals("authenticatetype_usernamepassword"))
			AuthService.startAuth(new PasswordAuthRequest(mUsername, mPassword,
					mIsFirstLoginAuth));
		if (type.equals("authenticatetype_usernamepasswordchallenge"))
			AuthService.startAuth(new UsernamePasswordChallengeAuth(
					mPasswordChallenge));
		// Mirrors the choices made in authStart: local storage without GuoMi uses the single P12
		// certificate, local storage with GuoMi uses the sign and enc pair, and any other storage
		// type uses the external key.
		if (type.equals("authenticatetype_certificate")) {
			if (mCertStorageType
					.equals(VSGService.CertStorageType.LOCAL)) {
				if (!mUseGuoMiStanard) {
					AuthService.startAuth(new CertAuthRequest(mLocalCertP12Cert,
							mLocalCertP12CertPassword, mLocalCertP12CertEncrypted, mIsFirstLoginAuth));
				} else {
					AuthService.startAuth(new CertAuthRequest(mLocalCertSignCert,
							mLocalCertSignCertPassword, mLocalCertSignCertEncrypted,
							mLocalCertEncCert, mLocalCertEncCertPassword,
							mLocalCertEncCertEncrypted, mIsFirstLoginAuth));
				}
			} else {
				// The boolean after the container number is true only when the usable setting is
				// ENC; for example SIGN passes false.
				AuthService.startAuth(new CertAuthRequest(mEXternalCertPin,
						mExternalCertApplicationNum, mExternalCertContainernum,
						mExternalCertUseable
								.equals(VSGService.CertExternalCertUsable.ENC), mIsFirstLoginAuth));
			}
		}

		if (type.equals("authenticatetype_dynamictoken"))
			AuthService.startAuth(new DynamicTokenAuth(mDynamicToken));
		if (type.equals("authenticatetype_sendsms"))
			AuthService.startAuth(new SmsRequest());
		if (type.equals("authenticatetype_sms"))
			AuthService.startAuth(new SmsAuth(mSms));
		// Uses the static context, so this request gets null if initContext has not run.
		if (type.equals("authenticatetype_terminal"))
			AuthService.startAuth(new TerminalAuth(mContext));
		if (type.equals("authenticatetype_getregisterinfo"))
			AuthService.startAuth(new RegisterInfoAuth());
		// Both terminal-info types build the same request; the last argument is false here and
		// true for the already-logged-in variant below.
		if (type.equals("authenticatetype_terminalcollectinfo"))
			AuthService.startAuth(new TerminalInfoRequest(mContext,
					mTerminalCollectInfo, false));
		if (type.equals("authenticatetype_loginalreadyterminalcollectinfo"))
			AuthService.startAuth(new TerminalInfoRequest(mContext,
					mTerminalCollectInfo, true));
		// The third argument is true for the first-login password change and false for an ordinary
		// change.
		if (type.equals("authenticatetype_firstloginpwdchange"))
			AuthService.startAuth(new ModifyPasswordRequest(mOldPassword,
					mNewPassword, true));
		if (type.equals("authenticatetype_pwdchange"))
			AuthService.startAuth(new ModifyPasswordRequest(mOldPassword,
					mNewPassword, false));
		if (type.equals("authenticatetype_userlogout")) {
			AuthService.startAuth(new UserLogoutAuth());
		}
		if (type.equals("authenticatetype_modifysso")) {
			AuthService.startAuth(new ModifySsoAuth(mSSOMapid, mSSOUsername,
					mSSOPassword));
		}
		if (type.equals("authenticatetype_deletesso")) {
			AuthService.startAuth(new DeleteSsoAuth(mSSOMapid));
		}
		if (type.equals("authenticatetype_getdategmt")) {
			AuthService.startAuth(new DateGmtAuth());
		}
		if (type.equals("authenticatetype_getupdateversionxml")) {
			AuthService.startAuth(new UpdateVersionXmlAuth());
		}
		if (type.equals("authenticatetype_getupdateapk")) {
			AuthService.startAuth(new UpdateApkAuth());
		}
		// 密码找回
		if (type.equals("authenticatetype_pwdforgetgetverifycodeimgauth")) {
			AuthService.startAuth(new VerificationCodeImageRequest());
		}
		if (type.equals("authenticatetype_pwdforgetsendsmcauth")) {
			// Reuses mUsername and mVerifycode, which authStart filled for PWDFORGETSENDSMCAUTH.
			AuthService.startAuth(new SendSmsCodeRequest(mUsername, mVerifycode));
		}
		if (type.equals("authenticatetype_pwdforgetverifysmcauth")) {
			AuthService.startAuth(new PwdForgetRequest(mSms));
		}
		if (type.equals("authenticatetype_pwdforgetresetauth")) {
			AuthService.startAuth(new PasswordResetRequest(mPassword));
		}
	}

	/**
	 * Returns null until initContext has stored a context.
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * Creates the instance and logs the SDK version on the first call only; each later call
	 * returns the same object.
	 */
	public static VSGService getInstance() {
		if (mSignleInstance == null) {
			Log.i(TAG, "sdk version:" + sSDKVersion);
			mSignleInstance = new VSGService();
		}
		return mSignleInstance;
	}

	/**
	 * Stores the target gateway, then registers a HardwareMarkHandler carrying the same host and
	 * port. That replaces any listener set through registerGetHardwareMarkListener. Finally it
	 * starts hardware collection on a background thread, so this method returns before any result
	 * exists.
	 */
	public void setGatewayInfo(String gateway, int port) {
		mGateway = gateway;
		mPort = port;

		HardwareMarkHandler handler = new HardwareMarkHandler();
		handler.gatewayHost = gateway;
		handler.gatewayPort = port;
		getInstance().registerGetHardwareMarkListener(handler);
		getInstance().reqHardwareCode();

	}

	/**
	 * Tries to bind each package from the saved index onward. It returns false as soon as one bind
	 * starts, leaving the result to onServiceConnected, and true when every remaining package has
	 * failed. Example: for [a,b,c] with index 1, a successful bind to b stores index 1 and returns
	 * false; if b and c both fail it returns true.
	 */
	private boolean checkServiceLoop(Boolean isLogout,
			ArrayList<String> pkgnames, GetSharedAuthInfoConnection conn) {
		Context ctx;
		int appIndex;
		if (isLogout) {
			ctx = sLogoutServiceContext;
			appIndex = sAppIndexForLogout;
		} else {
			ctx = sStartServiceContext;
			appIndex = sAppIndexForLogin;
		}
		for (int i = appIndex; i < pkgnames.size(); i++) {
			Intent intent = new Intent();
			intent.setAction(sAuthServiceIntentAction);
			intent.setPackage(pkgnames.get(i));
			try {
				// On success the current position is saved so that the connection callback knows
				// which package it is talking to and where to resume.
				if (ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
					Log.i(TAG, "Bind success:" + pkgnames.get(i));
					if (isLogout)
						sAppIndexForLogout = i;
					else
						sAppIndexForLogin = i;
					return false;
				} else {
					// Unbinds the connection after a failed bind before moving on to the next
					// package.
					ctx.unbindService(conn);
					Log.i(TAG, "Bind failed:" + pkgnames.get(i));
				}
			} catch (SecurityException e) {
				Log.e(TAG, "Have no permission to bind the service:"
						+ pkgnames.get(i));
			}
		}
		Log.i(TAG, "Have no apps authed!");
		return true;
	}

	/**
	 * Reads the other app's gateway, port, session cookie and cookie name over the binder. It
	 * returns false on a null binder or RemoteException, and the caller then moves on to the next
	 * package. Otherwise it marks the shared login successful and, unless that app uses NC, points
	 * AuthService at the same gateway and session before starting a DefaultVsgParam request.
	 */
	private boolean startAuthServiceForSharedLogin(IAuthInfo authInfo) {
		String gateway, cookie, cookieName;
		int port;
		boolean useNc;

		if (authInfo != null) {
			try {
				gateway = authInfo.getAppGateway();
				port = authInfo.getAppPort();
				cookie = authInfo.getAppCookie();
				cookieName = authInfo.getAppSessionIDName();
				useNc = authInfo.getAppUseNc();
			} catch (RemoteException e) {
				Log.i(TAG, "Catch the RemoteException:");
				e.printStackTrace();
				return false;
			}
		} else {
			Log.e(TAG, "Cann't get the bind service!");
			return false;
		}

		// Set before the NC check, so both the NC and non-NC paths report SHARED_LOGIN_SUCCESS.
		AuthStateManager.getStateManager().setAuthState(
				AuthStateManager.AuthState.SHARED_LOGIN_SUCCESS);

		// In NC mode it returns true without copying the gateway or session and without starting
		// any request.
		if (useNc) {
			return true;
		}

		AuthService.setGatewayInfo(gateway, port);
		AuthService.setSessionIdInfo(cookieName, cookie);

		AuthService.startAuth(new DefaultVsgParam());
		return true;
	}

	public boolean anhuiCheckCertExist() {
		return AuthService.aHDLCheckCertExist();
	}

	/**
	 * Returns null when request generation fails; otherwise it returns whatever aHDLGetReqFile
	 * produces.
	 */
	public String anhuiGenReq(String CN, String O, String L, String T,
			String tel, String E, String TaxNo) {
		if (!AuthService.aHDLGenReq(CN, O, L, T, tel, E, TaxNo))
			return null;
		else
			return AuthService.aHDLGetReqFile();
	}

	public String anhuiGetEncP12CertPath() {
		return AuthService.aHDLGetEncCertFile();
	}

	public String anhuiGetSignP12CertPath() {
		return AuthService.aHDLGetSignCertFile();
	}

	public int anhuiImportCertAndEncProtection(String certFilePath,
			String pin, String encCertFilePath, String encCertPin) {
		return AuthService.aHDLImportCertAndEncProtection(certFilePath, pin,
				encCertFilePath, encCertPin);
	}

	/**
	 * Reads the keys that the chosen type needs and stores them in fields, then dispatches. A
	 * missing required key logs and returns without dispatching. Values stored earlier in the same
	 * call stay in place: with USERNAMEPASSWORD and no password, mUsername is already updated. A
	 * null Bundle or a missing AUTHTYPE also stops the call.
	 */
	public void authStart(Bundle bundle) {
		if (bundle == null) {
			Log.e(TAG,
					"authStart failed! The parameter context or bundle is null! Please Check!");
			return;
		}

		// Needs mContext on API 19 and later, so initContext must have run or this line throws.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			mContext.getExternalFilesDirs(null);

		mIsFirstLoginAuth = bundle.getBoolean(VSGService.Key.ISFRISTLOGINAUTH,
				true);

		mAuthType = bundle.getString(Key.AUTHTYPE);
		if (mAuthType == null) {
			Log.e(TAG, "Have not set the Key.AUTHTYPE, Please set the value!");
			return;
		}

		// The verify code is stored as found, null included, and dispatch goes on.
		if (mAuthType.equals(VSGService.AuthenticateType.VERIFYCODEVERIFY)) {
			mVerifycode = bundle.getString(Key.VERIFYCODE);
		}

		if (mAuthType
				.equals(VSGService.AuthenticateType.USERNAMEPASSWORD)) {

			mUsername = bundle.getString(Key.USERNAME);
			if (mUsername == null) {
				Log.e(TAG, "Have not set the Key.USERNAME, Please set the value!");
				return;
			}

			mPassword = bundle.getString(Key.PASSWORD);
			if (mPassword == null) {
				Log.e(TAG, "Have not set the Key.PASSWORD, Please set the value!");
				return;
			}
		}

		if (mAuthType
				.equals(VSGService.AuthenticateType.USERNAMEPASSWORDVERIFYCODE)) {

			mUsername = bundle.getString(Key.USERNAME);
			if (mUsername == null) {
				Log.e(TAG, "Have not set the Key.USERNAME, Please set the value!");
				return;
			}

			mPassword = bundle.getString(Key.PASSWORD);
			if (mPassword == null) {
				Log.e(TAG, "Have not set the Key.PASSWORD, Please set the value!");
				return;
			}

			mVerifycode = bundle.getString(Key.VERIFYCODE);
			if (mVerifycode == null) {
				Log.e(TAG, "Have not set the Key.VERIFYCODE, Please set the value!");
				return;
			}
		}

		if (mAuthType
				.equals(VSGService.AuthenticateType.USERNAMEPASSWORDCHALLENGE)) {
			mPasswordChallenge = bundle.getString(Key.PASSWORDCHALLENGE);
			if (mPasswordChallenge == null) {
				Log.e(TAG, "Have not set the Key.PASSWORDCHALLENGE, Please set the value!");
				return;
			}
		}

		// getString with a default gives LOCAL when the key is absent; the null check only matters
		// when the key is present with a null value, which keeps the previous storage type.
		if (mAuthType.equals(VSGService.AuthenticateType.CERTIFICATE)) {
			String certStorageType = bundle.getString(
					VSGService.CertParamKey.CERTSTORAGETYPE,
					VSGService.CertStorageType.LOCAL);
			if (certStorageType != null) {
				mCertStorageType = certStorageType;
			}

			// mUseGuoMiStanard comes from an earlier commonParamInit and decides which set of
			// local keys is required here.
			if (mCertStorageType.equals(VSGService.CertStorageType.LOCAL)) {
				if (!mUseGuoMiStanard) {
					mLocalCertP12Cert = bundle
							.getString(VSGService.CertParamKey.LOCALCERTP12CERT);
					if (mLocalCertP12Cert == null) {
						Log.e(TAG,
								"Have not set the CertParamKey.LOCALCERT_P12CERT, Please set the value!");
						return;
					}

					mLocalCertP12CertPassword = bundle
							.getString(VSGService.CertParamKey.LOCALCERTP12PASSWORD);
					if (mLocalCertP12CertPassword == null) {
						Log.e(TAG,
								"Have not set the CertParamKey.LOCALCERT_P12PASSWORD, Please set the value!");
						return;
					}
					mLocalCertP12CertEncrypted = bundle.getBoolean(CertParamKey.LOCALCERTP12ENCRYPTED, false);
				} else {
					mLocalCertSignCert = bundle
							.getString(VSGService.CertParamKey.LOCALCERTSIGNCERT);
					if (mLocalCertSignCert == null) {
						Log.e(TAG,
								"Have not set the CertParamKey.LOCALCERTSIGNCERT, Please set the value!");
						return;
					}

					mLocalCertSignCertPassword = bundle
							.getString(CertParamKey.LOCALCERTSIGNCERTPASSWORD);
					if (mLocalCertSignCertPassword == null) {
						Log.e(TAG,
								"Have not set the CertParamKey.LOCALCERTSIGNCERTPASSWORD, Please set the value!");
						return;
					}
					mLocalCertSignCertEncrypted = bundle
							.getBoolean(CertParamKey.LOCALCERTSIGNCERTENCRYPTED, false);

					mLocalCertEncCert = bundle
							.getString(VSGService.CertParamKey.LOCALCERTENCCERT);
					if (mLocalCertEncCert == null) {
						Log.e(TAG,
								"Have not set the CertParamKey.LOCALCERTENCCERT, Please set the value!");
						return;
					}

					mLocalCertEncCertPassword = bundle
							.getString(VSGService.CertParamKey.LOCALCERTENCCERTPASSWORD);
					if (mLocalCertEncCertPassword == null) {
						Log.e(TAG,
								"Have not set the CertParamKey.LOCALCERTENCCERTPASSWORD, Please set the value!");
						return;
					}
					mLocalCertEncCertEncrypted = bundle
							.getBoolean(CertParamKey.LOCALCERTENCCERTENCRYPTED, false);
				}
			} else {
				// For external storage only the PIN is required; the application and container
				// numbers default to 0 and the usable setting defaults to ENC.
				mEXternalCertPin = bundle
						.getString(VSGService.CertParamKey.EXTERNALCERTPIN);
				if (mEXternalCertPin == null) {
					Log.e(TAG,
							"Have not set the CertParamKey.EXTERNALCERTPIN, Please set the value!");
					return;
				}
				mExternalCertApplicationNum = bundle
						.getInt(VSGService.CertParamKey.EXTERNALCERTAPPLICATIONNUM,
								0);

				mExternalCertContainernum = bundle
						.getInt(VSGService.CertParamKey.EXTERNALCERTCONTAINERNUM,
								0);

				mExternalCertUseable = bundle
						.getString(VSGService.CertParamKey.EXTERNALCERTUSEABLE,
								CertExternalCertUsable.ENC);
			}
		}

		if (mAuthType.equals(VSGService.AuthenticateType.DYNAMICTOKEN)) {
			mDynamicToken = bundle.getString(Key.DYNAMICTOKEN);
			if (mDynamicToken == null) {
				Log.e(TAG, "Have not set the Key.DYNAMICTOKEN, Please set the value!");
				return;
			}
		}

		// Collect info is optional for both terminal types, so null is stored when the key is
		// absent.
		if (mAuthType.equals(VSGService.AuthenticateType.TERMINALCOLLECTINFO)
				|| mAuthType
						.equals(VSGService.AuthenticateType.LOGINALREADYTERMINALCOLLECTINFO)) {
			mTerminalCollectInfo = bundle.getString(
					Key.TERMINALCOLLECTINFO, null);
		}

		if (mAuthType.equals(VSGService.AuthenticateType.SMS)) {
			mSms = bundle.getString(Key.SMS);
			if (mSms == null) {
				Log.e(TAG, "Have not set the Key.SMS, Please set the value!");
				return;
			}
		}

		// Both password-change types need the old and new password; authDispatcher tells them
		// apart only by the boolean it passes.
		if (mAuthType
				.equals(VSGService.AuthenticateType.FIRSTLOGINPWDCHANGE)
				|| mAuthType
						.equals(VSGService.AuthenticateType.PWDCHANGE)) {
			mOldPassword = bundle.getString(Key.OLDPASSWORD);
			if (mOldPassword == null) {
				Log.e(TAG, "Have not set the Key.OLDPASSWORD, Please set the value!");
				return;
			}
			mNewPassword = bundle.getString(Key.NEWPASSWORD);
			if (mNewPassword == null) {
				Log.e(TAG, "Have not set the Key.NEWPASSWORD, Please set the value!");
				return;
			}
		}
		if (mAuthType.equals(VSGService.AuthenticateType.MODIFYSSO)) {
			mSSOMapid = bundle.getString(Key.SSOMAPID);
			if (mSSOMapid == null) {
				Log.e(TAG, "Have not set the Key.SSOMAPID, Please set the value!");
				return;
			}
			mSSOUsername = bundle.getString(Key.SSOUSERNAME);
			if (mSSOUsername == null) {
				Log.e(TAG,
						"Have not set the Key.SSOUSERNAME, Please set the value!");
				return;
			}
			mSSOPassword = bundle.getString(Key.SSOPASSWORD);
			if (mSSOPassword == null) {
				Log.e(TAG,
						"Have not set the Key.SSOPASSWORD, Please set the value!");
				return;
			}
		}

		// Deleting an SSO mapping needs only the map ID; the SSO username and password fields keep
		// their earlier values.
		if (mAuthType.equals(VSGService.AuthenticateType.DELETESSO)) {
			mSSOMapid = bundle.getString(Key.SSOMAPID);
			if (mSSOMapid == null) {
				Log.e(TAG, "Have not set the Key.SSOMAPID, Please set the value!");
				return;
			}
		}
		//密码找回
		if (mAuthType
				.equals(VSGService.AuthenticateType.PWDFORGETSENDSMCAUTH)) {
			// The send-SMS step needs a username and verify code; both are passed to
			// SendSmsCodeRequest.
			mUsername = bundle.getString(Key.USERNAME);
			if (mUsername == null) {
				Log.e(TAG, "Have not set the Key.USERNAME, Please set the value!");
				return;
			}
			mVerifycode = bundle.getString(Key.VERIFYCODE);
			if (mVerifycode == null) {
				Log.e(TAG, "Have not set the Key.VERIFYCODE, Please set the value!");
				return;
			}
		}
		if (mAuthType.equals(VSGService.AuthenticateType.PWDFORGETVERIFYSMCAUTH)) {
			mSms = bundle.getString(Key.SMS);
			if (mSms == null) {
				Log.e(TAG, "Have not set the Key.SMS, Please set the value!");
				return;
			}
		}
		if (mAuthType.equals(VSGService.AuthenticateType.PWDFORGETRESETAUTH)) {
			mPassword = bundle.getString(Key.PASSWORD);
			if (mPassword == null) {
				Log.e(TAG, "Have not set the Key.PASSWORD, Please set the value!");
				return;
			}
		}

		// Reached only when every key required by the type was present.
		authDispatcher(mAuthType);
	}

	/**
	 * Needs mContext on API 19 and later before it asks AuthService to cache the external
	 * certificates.
	 */
	public void cacheAllExternalCerts() {

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			mContext.getExternalFilesDirs(null);

		AuthService.cacheExternalCerts();
	}

	/**
	 * Only the SDKEY type reaches native code, passing key type 1; any other type returns false
	 * without a native call.
	 */
	public boolean checkExternalKeyExist(String keyType) {
		if (keyType.equals(VSGService.ExternalKeyType.EXTERNALKEYTYPE_SDKEY)) {
			return AuthService.checkExternalKeyExist(1);
		}

		return false;
	}

	public boolean checkNcTunnelAvailableByIp(String dst_ip) {
		return VenustechTunnelService.checkIpInTunRoute(dst_ip);
	}

	/**
	 * Each setting is optional, and an absent key leaves both the Java field and the native
	 * setting as they were. GuoMi becomes flag 1 only for BooleanType.TRUE, and language becomes
	 * flag 1 only for ENGLISH. If this runs before the first initContext, that call later replaces
	 * mSdklogPath with its default, although native code already received this path.
	 */
	public void commonParamInit(Bundle bundle) {
		String useGuoMi = bundle.getString(Key.USEGUOMISTANDARD);
		if (useGuoMi != null) {
			mUseGuoMiStanard = useGuoMi
					.equals(BooleanType.TRUE);
			// send guomi status to jni
			int flag = 0;
			if (mUseGuoMiStanard == true)
				flag = 1;
			AuthService.setUseGuomi(flag);
		}

		String language = bundle.getString(Key.LANGUAGETYPE);
		if (language != null) {
			mLanguageType = language;
			int flag = 0;
			if (mLanguageType.equals(VSGService.LanguageType.ENGLISH)) {
				flag = 1;
			} else {
				flag = 0;
			}
			AuthService.setLanguageType(flag);
		}

		String sdkLogpath = bundle.getString(Key.SDKLOGPATH);
		if (sdkLogpath != null) {
			mSdklogPath = sdkLogpath;
			AuthService.setSdkLogPath(mSdklogPath);
		}
	}

	public String decodeResourceCmd(String command) {
		return AuthService.decodeResourceCmd(command);
	}

	public boolean getAccessModeUseNc() {
		return accessModeUseNc;
	}

	public int getAuthNotificateID() {
		return mAuthNotificateID;
	}

	public String getAutoConnectResourceRedirectUrl() {
		return AuthService.getAutoConnectResourceRedirectUrl();
	}

	public int getCertInfoByCertPath(String containnerName,
			byte[] certDescription, long[] certDescriptionLen, byte[] certBuffer,
			long[] certBufferLen, long[] certStartTime, long[] certEndTime) {
		return AuthService.getCertInfoByCertPath(containnerName,
				certDescription, certDescriptionLen, certBuffer,
				certBufferLen, certStartTime, certEndTime);
	}

	public String getGateway() {
		return mGateway;
	}

	public boolean getGatewayAccessiblity() {
		return gatewayAccessibility;
	}

	public String getHardwareCodeCacheData() {
		return AuthService.getHardId();
	}

	/**
	 * Uses 2 for English and 1 otherwise, which is a different mapping from the 1/0 flag sent to
	 * native code by commonParamInit.
	 */
	public int getLanguageType() {
		int ret = 1;
		if (mLanguageType.equals(VSGService.LanguageType.ENGLISH)) {
			ret = 2;
		} else {
			ret = 1;
		}

		return ret;
	}

	public String getNCActivityName() {
		return mNCActivityName;
	}

	public int getNCNotificateID() {
		return mNCNotificateID;
	}

	public String getNCSessionName() {
		return mNCSessionName;
	}

	public boolean getNCUseNotificate() {
		return mNCUseNotificate;
	}

	public String getNcAutoConnectResourceCmd() {
		return AuthService.getNcAutoConnectResourceCmd();
	}

	/**
	 * Returns the caller's own set object as stored, or null if none was set.
	 */
	public SortedSet<String> getNcTunnelLimitedAppList() {
		return mNcTunnelLimitedAppList;
	}

	public int getNcTunnelLimitedAppType() {
		return mNcTunnelLimitedAppType;
	}

	public int getNotificateIcon() {
		return mNotificateIcon;
	}

	public int getPort() {
		return mPort;
	}

	public String getResourceRedirectUrl(String pageUrl, int actType) {
		return AuthService.getResourceRedirectUrl(pageUrl, actType);
	}

	public String getSdkLogPath() {
		return mSdklogPath;
	}

	public String getSessionInfo() {
		return VpnProfile.getVpnProfile().getIntergrationXml();
	}

	public byte[] getSoftwareUpdateApkStream() {
		return AuthService.getSoftwareUpdateApkStream();
	}

	public String getSoftwareUpdateFileName() {
		return AuthService.getSoftwareUpdateFileName();
	}

	public String getSoftwareUpdatePackageName() {
		return AuthService.getSoftwareUpdatePackageName();
	}

	public String getSoftwareUpdateVersionCode() {
		return AuthService.getSoftwareUpdateVersionCode();
	}

	public String getSoftwareUpdateVersionName() {
		return AuthService.getSoftwareUpdateVersionName();
	}

	public ArrayList<TerminalRegisterInfo> getTerminalRegisterInfos() {
		return VpnProfile.getVpnProfile().getTerminalRegisterInfos();
	}

	public String getVersion() {
		return sSDKVersion;
	}

	/**
	 * Passes the caller's arrays straight through; the call returns nothing, so any counters come
	 * back only inside those arrays.
	 */
	public void getVirtualFlow(int[] inflow, int[] outflow,
			int[] exinflow, int[] exoutflow) {
		VenustechTunnelService.getVirtualFlow(inflow, outflow,
				exinflow, exoutflow);
	}

	public String getVirtualIp() {
		return VpnProfile.getVpnProfile().getVip();
	}

	public String getVirtualIpV6() {
		return VpnProfile.getVpnProfile().getVipv6();
	}

	public int getWindowsFloatLayout() {
		return windowsFloatLayout;
	}

	public int getWindowsFloatLayoutShowToastId() {
		return windowsFloatLayoutShowToastID;
	}

	/**
	 * Only the first call does anything. It keeps the context, sets the default log path to the
	 * app's external files directory plus debug.txt, passes the internal and external directories
	 * and the package name to native code, and turns TCP access mode on.
	 */
	public void initContext(Context context) {
		if (!isInited) {
			mContext = context;

			mSdklogPath = mContext.getExternalFilesDir(null)
					+ File.separator + "debug.txt";

			AuthService.setSdkFileDirsAndPackageName(mContext.getFilesDir()
					.toString(), mContext.getExternalFilesDir(null)
					.toString(), context.getPackageName());

			isInited = true;
			LogManager.writeDebugLog("VSGService sdkversion:" + sSDKVersion);
			setAccessModeUseTcp(true);
		}
	}

	public boolean isCertDecryptEnable(String certFilePath) {
		return AuthService.isCertDecryptEnable(certFilePath);
	}

	/**
	 * Picks one resource list by mode precedence: the NC list when NC mode is on, the TCP list
	 * when remote-app mode is off, and the remote-app list otherwise. Example: with both NC and
	 * remote-app on, only the NC list decides. An empty list gives false.
	 */
	public boolean isHaveAccessResource() {
		if (accessModeUseNc) {
			// 如果存在通道资源，返回true；否则返回false
			if (VpnProfile.getVpnProfile().getNcTunnelInfos().size() <= 0) {
				return false;
			}
		} else if (!accessModeUseRemoteApp) {
			if (VpnProfile.getVpnProfile().getTcpResourceInfos().size() <= 0) {
				return false;
			}
		} else {
			if (VpnProfile.getVpnProfile().getRemoteResourceInfos().size() <= 0) {
				return false;
			}
		}
		return true;
	}

	public boolean isNetworkChangedAutoConnectNc() {
		return mNetworkChangedAutoConnectNc;
	}

	public boolean isUseNotificate() {
		return useNotificate;
	}

	public boolean isUseWindowsFloat() {
		return useWindowsFloat;
	}

	/**
	 * True only when AuthStateManager reports ON_LINE; any other user state gives false.
	 */
	public boolean isUserOnLine() {
		AuthStateManager.UserState userState = AuthStateManager
				.getStateManager().getUserState();
		return userState.equals(AuthStateManager.UserState.ON_LINE);
	}

	/**
	 * VpnService.prepare returns an Intent when the user still has to grant VPN consent and null
	 * once it is granted, so true means consent is needed.
	 */
	public boolean isVpnSystemPermissionRevoked(Context ctx) {
		return VpnService.prepare(ctx) != null;
	}

	/**
	 * Acts only when isNeedServerAuth is true: it starts a server logout request and marks the
	 * user OFF_LINE. With false it does nothing.
	 */
	private void logout(boolean isNeedServerAuth) {
		if (isNeedServerAuth) {
			AuthService.startAuth(new UserLogoutAuth());
			AuthStateManager.getStateManager().setUserState(
					AuthStateManager.UserState.OFF_LINE, mContext, false);
		}
	}

	/**
	 * With a null action it logs out from the server at once. Otherwise it collects other
	 * installed apps that expose the same AuthService class and binds to each in turn. If one of
	 * them reports an authenticated user, the server logout is skipped; if none binds or none is
	 * authenticated, the server logout runs.
	 */
	public void logout(Context ctx, String action) {
		if (ctx == null) {
			Log.e(TAG,
					"logout failed! The parameter context is null! Please Check!");
			return;
		}

		// Stored before the connection is built, because GetSharedAuthInfoConnection captures this
		// context in its constructor.
		sLogoutServiceContext = ctx;
		if (action == null) {
			Log.i(TAG,
					"The parameter action is null: will  clear memory and logout!");
			logout(true);
			return;
		}

		sAuthServiceIntentAction = action;

		sAppPkgNamesForLogout.clear();
		String myAppPkgName = ctx.getPackageName();
		// Each package counts at most once because the inner loop stops at its first matching
		// service. This app's own package is left out, so the list holds only other apps.
		for (PackageInfo pkgInfo : ctx.getPackageManager().getInstalledPackages(
				PackageManager.GET_SERVICES)) {
			if (pkgInfo == null || pkgInfo.services == null) {
				continue;
			}
			for (ServiceInfo serviceInfo : pkgInfo.services) {
				if (serviceInfo == null
						|| !serviceInfo.name.equals(AUTHSERVICE_CLASSNAME)) {
					continue;
				}

				String appPkgName = serviceInfo.packageName;
				Log.e(TAG, "my pkg name:" + myAppPkgName
						+ "  running pkg name:" + appPkgName);
				if (!appPkgName.equals(myAppPkgName))
					sAppPkgNamesForLogout.add(appPkgName);
				break;
			}
		}

		// A fresh connection and index 0 start each logout scan from the first collected package.
		sLogoutConn = new GetSharedAuthInfoConnection(true);
		sAppIndexForLogout = 0;
		// False means a bind started, so the final decision is made in onServiceConnected rather
		// than here.
		if (!checkServiceLoop(true, sAppPkgNamesForLogout, sLogoutConn)) {
			return;
		}

		logout(true);
	}

	/**
	 * Ignored while the user is OFF_LINE, and in that case the stored state is not updated either.
	 * A change of value is stored at once and then posted to the Handler thread, where listeners
	 * are called in registration order; an unchanged value posts nothing.
	 */
	public void notifyGatewayAccessibilityListeners(
			final boolean gatewayNetworkAvailable) {
		if (AuthStateManager.UserState.OFF_LINE == AuthStateManager
				.getStateManager().getUserState())
			return;

		if (gatewayAccessibility != gatewayNetworkAvailable) {
			gatewayAccessibility = gatewayNetworkAvailable;
			mGatewayNetworkStateHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Iterator<GatewayAccessibilityListener> i = mGatewayAccessibilityListeners
							.iterator(); i.hasNext();) {
						GatewayAccessibilityListener l = i.next();
						l.gatewayAccessibilityChanged(gatewayNetworkAvailable);
					}
				}
			});
		}
	}

	/**
	 * Calls the single registered listener directly on the caller's thread; with no listener the
	 * hardware code is dropped.
	 */
	public void notifyGetHardwareMarkListeners(String hardwareCode) {
		if (getHardwareMarkListeners != null)
			getHardwareMarkListeners.getHardwareMarkCallback(hardwareCode);
	}

	/**
	 * Runs the callbacks on the Handler thread in registration order, and on success copies
	 * mGateway into VpnProfile afterwards. An exception thrown by any listener skips the remaining
	 * listeners and the gateway copy; it is printed and not rethrown.
	 */
	public void notifySetGatewayInfoListeners(
			final SetGatewayInfoRetCode retCode) {
		mSetGatewayInfoHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					for (Iterator<SetGatewayInfoListener> i = mSetGatewayInfoListeners
							.iterator(); i.hasNext();) {
						SetGatewayInfoListener l = i.next();
						l.setGatewayInfoCallback(retCode);
					}
					if (retCode == SetGatewayInfoRetCode.SETGATEWAYINFO_SUCCESS) {
						VpnProfile.getVpnProfile().setGateway(mGateway);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Adding a listener that is already registered has no effect, because the set keeps one copy.
	 */
	public void registerGatewayAccessibilityListener(
			GatewayAccessibilityListener listener) {
		mGatewayAccessibilityListeners.add(listener);
	}

	public void registerGetHardwareMarkListener(getHardwareMarkListener listener) {
		getHardwareMarkListeners = listener;
	}

	public void registerSetGatewayInfoListener(SetGatewayInfoListener listener) {
		mSetGatewayInfoListeners.add(listener);
		LogManager
				.writeDebugLog("registerSetGatewayInfoListener,listen:"
						+ listener.getClass().getCanonicalName());
	}

	/**
	 * Starts a new thread on every call, and the collector is built from the static context set by
	 * initContext.
	 */
	public void reqHardwareCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HardwareInfoCollector collector = new HardwareInfoCollector(mContext);
				collector.getHardwareMark();
			}
		}).start();

	}

	/**
	 * Keeps the Java flag that isHaveAccessResource reads and the native access mode in step.
	 */
	public void setAccessModeUseNc(boolean useNc) {
		accessModeUseNc = useNc;
		AuthService.setAccessModeUseNc(useNc);
	}

	/**
	 * Has no matching call to turn remote-app mode off.
	 */
	public void setAccessModeUseRemoteApp() {
		accessModeUseRemoteApp = true;
		AuthService.setAccessModeRemoteApp();

	}

	public void setAccessModeUseTcp(boolean flag) {
		AuthService.setAccessModeUseTcp(flag);
	}

	public void setDetectGatewayAccessParam(boolean enableHttpgateway,
			int pingInterval) {
		AuthService
				.setDetectGatewayAccessParam(enableHttpgateway, pingInterval);
	}

	/**
	 * Sets the state to true without notifying anyone, so a later notification of true is treated
	 * as no change.
	 */
	public void setGatewayAccessiblityInit() {
		gatewayAccessibility = true;
	}

	public void setNcTunnelLimitedAppList(SortedSet<String> list) {
		mNcTunnelLimitedAppList = list;
	}

	public void setNcTunnelLimitedAppType(int type) {
		mNcTunnelLimitedAppType = type;
	}

	public void setNetworkChangedAutoConnectNc(boolean networkChangedAutoConnectNc) {
		mNetworkChangedAutoConnectNc = networkChangedAutoConnectNc;
	}

	/**
	 * Turns notifications on and stores the icon and both IDs that the getters return.
	 */
	public void setNotificationInfo(int NCNotificateIcon, int authNotificateID,
			int NCNotificateID) {
		setUseNotificate(true);
		mAuthNotificateID = authNotificateID;
		mNotificateIcon = NCNotificateIcon;
		mNCNotificateID = NCNotificateID;
	}

	public void setShowDebugInfo(boolean showDebugInfo) {
		this.showDebugInfo = showDebugInfo;
		// Sends the debug flag to native code as 1 or 0 and also keeps it in the Java field.
		AuthService.setShowDebug(showDebugInfo ? 1 : 0);
	}

	public void setUseNotificate(boolean useNotification) {
		useNotificate = useNotification;
	}

	public void setUseWindowsFloat(boolean useWindowsFloat) {
		this.useWindowsFloat = useWindowsFloat;
	}

	public void setUsedByAPP() {
		AuthService.setUseSdkByApp(1);
	}

	public void setWindowsFloatLayout(int layout) {
		windowsFloatLayout = layout;
	}

	public void setWindowsFloatLayoutShowToastId(int showToastID) {
		windowsFloatLayoutShowToastID = showToastID;
	}

	/**
	 * Needs a non-null context and action. It collects other installed apps that expose the same
	 * AuthService class and binds to them one at a time, so the result arrives later through
	 * GetSharedAuthInfoConnection. If no package can be bound, the state becomes
	 * SHARED_LOGIN_FAILED at once.
	 */
	public void sharedLogin(Context ctx, String action) {
		if (ctx == null) {
			Log.e(TAG,
					"vsgCheckService failed! The parameter context is null! Please Check!");
			return;
		}
		if (action == null) {
			Log.e(TAG, "vsgCheckService  parameter  action is null!");
			return;
		}

		// Stored before the connection is built, because GetSharedAuthInfoConnection captures this
		// context and the package list in its constructor.
		sStartServiceContext = ctx;
		sAuthServiceIntentAction = action;
		sAppPkgNamesForLogin.clear();
		String myAppPkgName = ctx.getPackageName();
		for (PackageInfo pkgInfo : ctx.getPackageManager().getInstalledPackages(
				PackageManager.GET_SERVICES)) {

			if (pkgInfo == null || pkgInfo.services == null) {
				continue;
			}
			for (ServiceInfo serviceInfo : pkgInfo.services) {
				if (serviceInfo == null
						|| !serviceInfo.name.equals(AUTHSERVICE_CLASSNAME)) {
					continue;
				}

				String appPkgName = serviceInfo.packageName;
				Log.e(TAG, "my pkg name:" + myAppPkgName
						+ "  running pkg name:" + appPkgName);
				if (!appPkgName.equals(myAppPkgName))
					sAppPkgNamesForLogin.add(appPkgName);
				break;
			}
		}
		// Reset here so that checkServiceLoop starts from the first collected package and does not
		// continue from an earlier run.
		sAppIndexForLogin = 0;

		sLoginConn = new GetSharedAuthInfoConnection(false);
		if (checkServiceLoop(false, sAppPkgNamesForLogin, sLoginConn))
			AuthStateManager.getStateManager().setAuthState(
					AuthStateManager.AuthState.SHARED_LOGIN_FAILED);
	}

	public boolean showDebugInfo() {
		return showDebugInfo;
	}

	public boolean signcertCheck(Context context) {
		return AuthService.signcertCheck(context);
	}

	public void startNCTunnel(Context context, String tunFd) {
		VenustechTunnelService.start(context, tunFd);

	}

	public void stopNCTunnel(Context context, String tunFd) {
		VenustechTunnelService.stop(context, tunFd);
	}

	public void unregisterGatewayAccessibilityListener(
			GatewayAccessibilityListener listener) {
		mGatewayAccessibilityListeners.remove(listener);
	}

	public void unregisterGetHardwareMarkListener() {
		getHardwareMarkListeners = null;
	}

	public void unregisterSetGatewayInfoListener(SetGatewayInfoListener listener) {
		mSetGatewayInfoListeners.remove(listener);
		LogManager
				.writeDebugLog("unregisterSetGatewayInfoListener,listen:"
						+ listener.getClass().getCanonicalName());
	}

	/**
	 * Only the SDKEY type reaches native code, passing key type 1 along with the serial number and
	 * PIN; any other type returns 4 without a native call.
	 */
	public int verifyKeyPin(String pin, int externalsn, String externalKeyType) {

		if (externalKeyType
				.equals(VSGService.ExternalKeyType.EXTERNALKEYTYPE_SDKEY)) {
			return AuthService.verifyKeyPin(1, externalsn, pin);
		}

		return 4;
	}

	/**
	 * One instance serves a whole login or logout scan and is passed to every bindService attempt,
	 * so each onServiceConnected call either ends the scan or moves it on to the next package.
	 */
	public class GetSharedAuthInfoConnection implements ServiceConnection {
		private IAuthInfo mAuthInfoService;
		private Context mServiceContext;
		private boolean mIsLogout;
		private ArrayList<String> mPkgNames;

		/**
		 * Captures the context and package list for its mode at construction, so the caller must
		 * have stored them beforehand.
		 */
		public GetSharedAuthInfoConnection(boolean isLogout) {
			mIsLogout = isLogout;
			if (isLogout) {
				mServiceContext = sLogoutServiceContext;
				mPkgNames = sAppPkgNamesForLogout;
			} else {
				mServiceContext = sStartServiceContext;
				mPkgNames = sAppPkgNamesForLogin;
			}
		}

		/**
		 * If the bound app reports an authenticated user, a logout scan unbinds and stops, and a
		 * login scan tries startAuthServiceForSharedLogin. When that fails, the code falls through
		 * as if the app were not authenticated. In that case it unbinds, moves the index forward
		 * and binds the next package. Example: for [a,b], a not authenticated sets the index to 1
		 * and binds b; if b is authenticated, login uses b's gateway.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "GetSharedAuthInfoConnection, onServiceConnected!");

			boolean authSuccess = false;
			// Wraps the raw binder in the IAuthInfo proxy; a null result leaves authSuccess false,
			// so this package is skipped.
			mAuthInfoService = IAuthInfo.AuthInfoStub.asInterface(service);
			if (mAuthInfoService == null) {
				Log.e(TAG, "System error: The remote service is null");
			} else {
				try {
					authSuccess = mAuthInfoService.isAppAuthSucceed();
				} catch (RemoteException e) {
					Log.e(TAG,
							"Catch the RemoteException:"
									+ mPkgNames.get(mIsLogout ? sAppIndexForLogout
											: sAppIndexForLogin));
				}
			}

			if (authSuccess) {
				Log.i(TAG,
						mPkgNames.get(mIsLogout ? sAppIndexForLogout
								: sAppIndexForLogin) + " has authed!");
				if (mIsLogout) {
					mServiceContext.unbindService(this);
					Log.i(TAG,
							"have a app authed:will  clear memory but do not logout!");
					// Passes false, so no server logout is sent and the user state is left
					// unchanged while another app still holds a session.
					VSGService.this.logout(false);
					return;
				}

				if (startAuthServiceForSharedLogin(mAuthInfoService)) {
					mServiceContext.unbindService(this);
					return;
				}
			}

			Log.i(TAG, mPkgNames.get(mIsLogout ? sAppIndexForLogout
					: sAppIndexForLogin) + " doesn't have authed!");

			mServiceContext.unbindService(this);
			if (mIsLogout) {
				sAppIndexForLogout++;
			} else {
				sAppIndexForLogin++;
			}
			// False means the next bind has started and this callback will run again for that
			// package.
			if (!checkServiceLoop(mIsLogout, mPkgNames, this)) {
				return;
			}

			// Every package has been tried: logout finishes with a server logout, and login is
			// marked failed.
			if (mIsLogout) {
				Log.i(TAG, "will  clear memory and logout!");
				VSGService.this.logout(true);
			} else {
				AuthStateManager.getStateManager().setAuthState(
						AuthStateManager.AuthState.SHARED_LOGIN_FAILED);
			}
		}

		/**
		 * Only drops the proxy; the scan position does not change here.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "GetSharedAuthInfoConnection,onServiceDisconnected!");
			mAuthInfoService = null;
		}
	}

	// 获取网关硬件标示回调接口
	public interface getHardwareMarkListener {
		/**
		 * Receives the hardware code passed to notifyGetHardwareMarkListeners, on the caller's
		 * thread.
		 */
		public void getHardwareMarkCallback(String hardwareCode);
	}

	public interface SetGatewayInfoListener {
		/**
		 * Called on the thread of mSetGatewayInfoHandler, once per posted result.
		 */
		public void setGatewayInfoCallback(SetGatewayInfoRetCode retCode);
	}

	public interface GatewayAccessibilityListener {
		/**
		 * Called on the thread of mGatewayNetworkStateHandler, and only when the reported state
		 * changes while the user is not OFF_LINE.
		 */
		public void gatewayAccessibilityChanged(boolean gatewayAccessiblity);
	}
}
