/*
 * Keeps the login flow's current stage, last error code and message, and the user's online or
 * offline state in one process-wide object, and passes changes on to registered listeners. Auth
 * state and error setters post a Callable to a Handler, where the compare-and-write runs just
 * before the listeners are called, so listeners hear only real changes. setUserState applies its
 * change at once, then posts to user-state listeners, posts a message that may show a sliding
 * float window, and starts or stops a NetworkManager. All three Handlers take the looper of the
 * thread that first builds the singleton, so that thread needs a Looper.
 */
package com.torbezo.trustaccess.sdks.logic;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.FloatWindowView;
import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.util.LinkedHashSet;
import java.util.concurrent.Callable;

public class AuthStateManager {

	// 用户登录所处的阶段状态
	public enum AuthState{
		// 初始状态
		NO_START,
		// 需要切换服务器
		NEED_SWITCH_SERVER,
		// 需要重新认证
		NEED_LOGIN_AGAIN,
		// 正在连接服务器
		CONNECTING_SEVER,
		// 连接服务器成功
		CONNECTING_SERVER_SUCCESS,
		// 等待获取验证码状态
		NEED_GET_VERIFICATION_CODE_STATE,
		// 正在获取验证码状态
		GET_VERIFICATION_CODE_STATE,
		// 需要输入验证码
		NEED_VERIFICATION_CODE,
		// 不需要输入验证码
		DONT_NEED_VERIFICATION_CODE,
		// 开始获取验证码图片
		BEGIN_GET_VERIFICATION_CODE_IMAGE,
		// 获取验证码图片成功
		GET_VERIFICATION_CODE_IMAGE_SUCCESS,
		// 需要基础密码认证
		NEED_BASE_PASSWORD_AUTH,
		// 需要基础证书认证
		NEED_BASE_CERT_AUTH,
		// 几个需要选择的条件
		NEED_PASSWORD_AUTH,
		// 需要口令challenge认证
		NEED_USERNAMEPASSWORD_CHALLENGE_AUTH,
		NEED_CERT_AUTH,
		NEED_DYNAMIC_TOKEN,
		NEED_SMS_AUTH,
		// 需要提交终端信息
		NEED_TERMINAL_AUTH,
		NEED_COMMIT_TERMINAL_INFO,
		// 需要提交硬件信息
		NEED_REGISTER_TERMINAL_INFO,
		// 需要用户修改密码
		NEED_MODIFY_PASSWORD,
		// 开始认证
		BEGIN_TO_AUTH,
		// 开始验证码认证
		BEGIN_TO_VERIFICATION_CODE_AUTH,
		// 验证码认证成功
		VERIFICATION_CODE_AUTH_SUCCESS,
		// 开始密码认证
		BEGIN_TO_PASSWORD_AUTH,
		// 开始证书认证
		BEGIN_TO_CERT_AUTH,
		//开始口令challenge认证
		BEGIN_TO_USERNAMEPASSWORD_CHALLENGE_AUTH,
		// 开始动态口令认证
		BEGIN_TO_DYNAMICTOKEN_AUTH,
		// 开始获取注册信息认证
		BEGIN_TO_GET_REGISTERINFO_AUTH,
		// 获取注册信息成功
		GET_REGISTERINFO_AUTH_SUCCESS,
		//发短信请求
		BEGIN_TO_SEND_SMS_REQUEST,
		//开始短信认证
		BEGIN_TO_SMS_AUTH,
		//开始短信认证倒计时
		BEGIN_TO_SMS_COUNT_DOWN,
		// 修改初始密码
		BEGIN_TO_FIRSTLOGIN_MODIFYPASSWD,
		// 认证成功
		AUTH_SUCCESS,
		// 获取应用信息(单点登录的应用信息) 
		GET_INTERGRATION_XML,
		// 获取应用信息成功 
		GET_INTERGRATION_XML_SUCCESS,
		// 已经登录的终端信息提交 
		BEGIN_TO_LOGGINALREADY_TERMINAL_COLLECTINFO,
		// 已经登录的终端信息提交成功
		LOGGINALREADY_TERMINAL_COLLECTINFO_SUCCESS,
		// 客户端代理启动成功 
		START_CSPROXY_SUCCESS,
		// 共享登陆失败
		SHARED_LOGIN_FAILED,
		// 共享登陆成功 
		SHARED_LOGIN_SUCCESS,
		//注销
		BEGIN_TO_LOGOUT,
		BEGIN_TO_CANCEL,
		CANCEL_SUCCESS,
		MODIFY_PASSWD,
		MODIFY_PASSWD_SUCCESS,
		GET_DATE_GMT,
		GET_DATE_GMT_SUCCESS,
		DELETE_SSO,
		DELETE_SSO_SUCCESS,
		MODIFY_SSO,
		MODIFY_SSO_SUCCESS,
		CHECK_SESSION,
		CHECK_SESSION_SUCCESS,
		// 用户的session没有找到
		USER_SESSION_NOT_FOUND,		
		// 版本更新状态
		BEGIN_TO_UPDATE_GETVERSIONXML,
		UPDATE_GETVERSIONXML_SUCCESS,
		UPDATE_GETVERSIONXML_UNSUPPORT,
		BEGIN_TO_UPDATE_GETAPK,
		UPDATE_GETAPK_SUCCESS,
		
		VENUSTECH_BEGIN_PWDFORGET_SENDSMC,
		VENUSTECH_PWDFORGET_SENDSMC_SUCCESS,
		VENUSTECH_BEGIN_PWDFORGET_VERIFYSMC,
		VENUSTECH_PWDFORGET_VERIFYSMC_SUCCESS,
		VENUSTECH_BEGIN_PWDFORGET_RESET,
		VENUSTECH_PWDFORGET_RESET_SUCCESS,
	}
	// 所有认证阶段中的错误状态码
	public interface AuthStateCode{
		// 成功
		final static int SUCCESS = 0;
		// 认证类型
		final static int NEED_PASSWORD_AUTH = 0x00000001;
		/**
		 * Each auth-type value from NEED_PASSWORD_AUTH up to PASSWORD_EXPRIED_MODIFY_PASSWORD is a
		 * single distinct bit (0x1, 0x2, 0x4 … 0x100), so several can be OR-ed into one code.
		 */
		final static int NEED_CERT_AUTH = 0x00000002;
		final static int NEED_DYNAMIC_TOKEN = 0x00000004;
		final static int NEED_SMS_AUTH = 0x00000008;
		final static int NEED_HARDWARE_HASH_AUTH = 0x00000010;
		final static int NEED_HOST_AUTH = 0x00000020;
		/**
		 * Combines two bits: 0x10 | 0x20 = 0x30.
		 */
		final static int NEED_HARDWARE_AND_HOST_AUTH=0x00000010|0x00000020;
		final static int NEED_MODIFY_PASSWORD = 0x00000080;
		final static int PASSWORD_EXPRIED_MODIFY_PASSWORD = 0x00000100;
		/**
		 * Also carries bit 0x1, so ANDing it with NEED_PASSWORD_AUTH gives a nonzero result.
		 */
		final static int NEED_PASSWORD_CHALLENGE_AUTH = 0x00010001;

		// 需要提交的信息类型
		final static int HARDWARE_AUTH_NEED_COMMIT_INFO=0x8000005b;
		/**
		 * These codes have the top bit set, so as Java ints they are negative, e.g. 0x8000005b <
		 * 0.
		 */
		final static int MAC_AUTH_NEED_COMMIT_INFO=0x8000005c;
		final static int HOST_AUTH_NEED_COMMIT_INFO=0x8000005d;
		final static int IP_AUTH_NEED_COMMIT_INFO=0x80000064;
		final static int NEED_GET_VERIFYCODE_STATUS=0x80000050;
		final static int USER_SESSION_NOT_FOUND=0x80000014;
		// xml错误码
		final static int MTF_REQUEST_NOT_LEGAL=0x80000016;
		// 强制动态口令攻击请求，提交MAC并查询验证码
		final static int FORCE_ATTACK_DYNAMIC_VCODE=0x80000012;
		// 证书认证状态码
		final static int CERT_AUTH_FAILED = 0x8000001c;
		final static int CERT_CHECK_ERROR = 0x80000003;
		final static int CERT_EXPRIED_ERROR = 0x80000004;
		final static int CERT_REVOKED_ERROR = 0x80000005;
		final static int CERT_SIGNATURE_ERROR = 0x80000006;
		
	}
	
	// 网关内部认证阶段中的错误码
	public interface LocalStateCode{
		// 代理启动成功
		final static int STARTPROXY_SUCCESS = 0x8ffffff9;
		// 取消
		final static int CANCEL_SUCCESS = 0x8ffffffa;
		//连接应用服务器ssl异常
		final static int CONNECT_SSL_ERROR = 0x8ffffff8;
		//网关没启动
		final static int GATEWAY_INACCESSIBLE = 0x8ffffffc;
		//未知服务器返回
		final static int UNKNOWN_RESPONSE = 0x8fffffef;
	}
	// 用户的在线状态
	public enum UserState{
		// 在线状态
		ON_LINE,
		// 离线状态
		OFF_LINE,
	}

	// 定义接口用于外部监听AuthState的状态变化
	public interface AuthStateListener {
		/**
		 * Called on every accepted state change, not only success, with the new state and whatever
		 * message is stored at that moment.
		 */
		public abstract void authSuccessCallback(AuthState authState, String msg);
		/**
		 * Called only when the code differs from the stored one, with the code and message passed
		 * to setAuthError.
		 */
		public abstract void authFailedCallback(int errorCode, String msg);
	}

	// 定义接口用于外部监听UserState的状态变化
	public interface UserStateListener {
		/**
		 * Has no arguments; listeners read getUserState, getUserLoginTime and isSessionTimeout
		 * themselves.
		 */
		public abstract void userStateChanged();
	}
	
	// 管理器
	private static AuthStateManager mSignleInstance = null;
	private final String TAG = "AuthStateManager";
	
	// 所有的监听器都保存在里面
	private final LinkedHashSet<AuthStateListener> mListeners;
	/**
	 * Bound to the constructing thread's looper; every auth state or error write made through the
	 * setters runs there.
	 */
	private Handler mHandler=null;
	
	private AuthState mAuthState;
	/**
	 * SUCCESS (0) means no error. Because setAuthError skips a code equal to this one, the same
	 * error twice in a row is reported once unless clearAuthError runs between them.
	 */
	private int mAuthErrorCode;
	private String mAuthMsg;

	private UserState mUserState;
	/**
	 * Epoch milliseconds of the latest switch to ON_LINE. It is 0 before the first one and is not
	 * reset on going offline.
	 */
	private long mUserStateOnlineTime;
	// The latest switch to offline was the gateway ending the session, not a logout asked for.
	private boolean mSessionTimeout;
	/**
	 * A new one is made on each switch to ON_LINE; going offline unregisters it but keeps the
	 * reference.
	 */
	private NetworkManager networkManager;//网络监听器管理类
	/**
	 * The context from the latest state change; handler reads it when the message is handled, not
	 * when it is sent.
	 */
	private Context mContext;


	/**
	 * Starts in NO_START with SUCCESS and OFF_LINE, so the first setUserState(OFF_LINE, ...) does
	 * nothing.
	 */
	private AuthStateManager(){
		mListeners = new LinkedHashSet<AuthStateListener>();
		mHandler = new Handler();
		mAuthState = AuthState.NO_START;
		mAuthErrorCode = AuthStateCode.SUCCESS;
		mAuthMsg = null;

		mUserState = UserState.OFF_LINE;
		mUserStateOnlineTime = 0;
	}

	/**
	 * 只提供getStateManager来获取对象，使得该类为单例模式
	 * 
	 * @return 返回当前管理器对象
	 */
	public static synchronized AuthStateManager getStateManager(){
		// Creation is synchronized, so there is one instance. The first call should come from the
		// thread whose looper the handlers are meant to use.
		if(null == mSignleInstance){
			mSignleInstance = new AuthStateManager();
		}
		return mSignleInstance;
	}

	/**
	 * Runs on mHandler's thread. shouldNotify is called there, so the check and the state update
	 * happen just before listeners are told. An exception from the check or any listener is caught
	 * and stops the remaining listeners for that post.
	 */
	private void notifyFailedListeners(final Callable<Boolean> shouldNotify, final int errorCode, final String msg){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				try {
					if (shouldNotify.call()){
						for (AuthStateListener listener : mListeners){
							// This log line is written for every listener, with no showDebugInfo
							// check.
							LogManager.writeDebugLog("errorCode:"+Integer.toHexString(errorCode)+",msg:"+msg+"   Now notify the listener:"+listener.getClass().getCanonicalName());
							listener.authFailedCallback(errorCode, msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Same pattern as notifyFailedListeners, but each listener gets mAuthState and mAuthMsg as
	 * read after shouldNotify has updated them.
	 */
	private void notifyListeners(final Callable<Boolean> shouldNotify){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				try {
					if (shouldNotify.call()){
						for (AuthStateListener listener : mListeners){
							if(VSGService.getInstance().showDebugInfo()){
								LogManager.writeDebugLog("State:"+mAuthState+"   Now notify the listener:"+listener.getClass().getCanonicalName());
							}
							listener.authSuccessCallback(mAuthState, mAuthMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Built during construction, so it shares mHandler's looper and queue. Posts from both run in
	 * the order they were made.
	 */
	private Handler mUserStateHandler=new Handler();
	private final LinkedHashSet<UserStateListener> mUserStateListeners=new LinkedHashSet<UserStateListener>();
	/**
	 * No try/catch here, so an exception from a user-state listener leaves the Runnable on the
	 * looper thread.
	 */
	private void notifyUserStateListeners() {
		mUserStateHandler.post(new Runnable(){
			@Override
			public void run() {
				for (UserStateListener listener:mUserStateListeners) {
					listener.userStateChanged();
				}
			}
		});
	}
	/**
	 * 清空错误状态
	 */
	public void clearAuthError(){
		// Runs at once on the caller's thread, not through mHandler. A posted setAuthError that
		// has not run yet still compares against the value written here.
		mAuthErrorCode = AuthStateCode.SUCCESS;
		mAuthMsg = null;
	}

	/**
	 * 清空认证状态
	 */
	public void clearAuthState(){
		// After this, a queued setAuthState(NO_START) finds no change and notifies no one.
		mAuthErrorCode = AuthStateCode.SUCCESS;
		mAuthState = AuthState.NO_START;
		mAuthMsg = null;
	}

	public int getAuthErrorCode() {
		return mAuthErrorCode;
	}

	public String getAuthMsg() {
		return mAuthMsg;
	}

	public AuthState getAuthState() {
		return mAuthState;
	}

	public long getUserLoginTime(){
		return mUserStateOnlineTime;
	}

	public UserState getUserState(){
		return mUserState;
	}

	/**
	 * The showDialog flag from the latest accepted setUserState call.
	 */
	public boolean isSessionTimeout(){
		return mSessionTimeout;
	}

	/**
	 * 提供外部对象注册监听器
	 * 
	 * @param listener 用于监听AuthState状态变化的对象
	 */
	public void registerListener(AuthStateListener listener){
		// The LinkedHashSet ignores a second add of the same listener and keeps registration
		// order, so each listener is called once per notification, oldest first.
		mListeners.add(listener);
		LogManager.writeDebugLog("AuthStateManager registerListen:"+listener.getClass().getCanonicalName());
	}

	public void registerUserStateListener(UserStateListener listener){
		mUserStateListeners.add(listener);
	}

	/**
	 * If a listener unregisters or registers while a notification loop runs on the same thread,
	 * the next iteration step throws ConcurrentModificationException. The try/catch catches it,
	 * and the remaining listeners are skipped.
	 */
	public void unregisterListener(AuthStateListener listener){
		mListeners.remove(listener);
	}

	public void unregisterUserStateListener(UserStateListener listener){
		mUserStateListeners.remove(listener);
	}
	/**
	 * 设置认证错误的状态
	 */
	public void setAuthError(final int errorCode,final String msg){
		// Leaves mAuthState unchanged. Example: setAuthError(0x8000001c, "a") then
		// setAuthError(0x8000001c, "b") gives one callback, and the stored message stays "a".
		notifyFailedListeners(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				Boolean ret = false;
				if(mAuthErrorCode != errorCode){
					ret = true;
					mAuthErrorCode = errorCode;
					mAuthMsg = msg;
				}
				return ret;
			}
		}, errorCode, msg);
	}
	/**
	 *  设置认证的状态
	 * @param state 需要设置的认证状态
	 */
	public void setAuthState(final AuthState state){
		// The message is cleared with the state, later on the handler thread, so a message queued
		// before this is not reported with the new state. Callers reading getAuthState right after
		// this may still see the old state.
		notifyListeners(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				Boolean ret = false;
				// Cleared even when the state is unchanged; in that case no callback fires, but
				// the earlier message is gone.
				mAuthMsg = null;
				if(mAuthState != state){
					ret = true;
					mAuthState = state;
				}
				return ret;
			}
		});
	}
	/**
	 * 设置认证的状态
	 * @param state 需要设置的认证状态
	 * @param msg 关于认证状态的消息
	 */
	public void setAuthState(final AuthState state,final String msg){
		// The message is stored only along with a state change. Calling this with the current
		// state and a new msg keeps the old message and notifies no one.
		notifyListeners(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				Boolean ret = false;
				if(mAuthState != state){
					ret = true;
					mAuthMsg = msg;
					mAuthState = state;
				}
				return ret;
			}
		});
	}

	/**
	 * Acts only on a real change, so a repeated call with the same state also ignores its context
	 * and showDialog. The fields are written right away on the caller's thread, unlike the auth
	 * setters.
	 */
	public void setUserState(UserState state,Context context,boolean showDialog){
		if(mUserState != state){
			mUserState=state;
			mSessionTimeout=showDialog;
			if(mUserState.equals(UserState.ON_LINE)){
				mUserStateOnlineTime=System.currentTimeMillis();
			}
			notifyUserStateListeners();

			mContext=context;
			Message msg=new Message();
			// 1 means online and 2 offline; arg2 is 1 when showDialog is set. The handler maps any
			// value other than 1 to 0.
			msg.arg1=mUserState.equals(UserState.ON_LINE)?1:2;
			msg.arg2=showDialog?1:2;
			// Queued after the user-state listener post on the same looper, so the listeners run
			// before the window is built.
			handler.sendMessage(msg);
			/**网络变化监听*/
			if(mUserState.equals(UserState.ON_LINE)){
				// With only two states and change-only updates, an online switch always follows an
				// offline one. That offline switch has already unregistered the previous manager,
				// or there was none yet.
				networkManager = new NetworkManager(mContext);
				networkManager.registerForGateway();
			}else if(networkManager != null){
				networkManager.unregister();
			}
		}
	}
	@SuppressLint("HandlerLeak")
	private  Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			final FloatWindowView floatWindowView=new FloatWindowView(mContext);
			int uState=(msg.arg1==1 ? 1 : 0);
			int dlg=(msg.arg2==1 ? 1 : 0);
			// A FloatWindowView is constructed for every message, but nothing is added to the
			// window manager unless the service enables floating windows.
			if(VSGService.getInstance().isUseWindowsFloat()) {
				floatWindowView.layout=new LinearLayout(floatWindowView.context);
				LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				floatWindowView.layout.setLayoutParams(layoutParams);
				floatWindowView.rootView= LayoutInflater.from(floatWindowView.context).inflate(VSGService.getInstance().getWindowsFloatLayout(),null);
				TextView toastText=(TextView) floatWindowView.rootView.findViewById(VSGService.getInstance().getWindowsFloatLayoutShowToastId());

				if(toastText!=null){
					// Text is the user name plus a phrase. For example, online gives "<name>
					// login"; offline with showDialog gives "<name> session timeout"; offline
					// without it gives "<name> logout".
					String msgContent=UserProfile.getUserProfile().getUserName()+" ";
					// 2 表示英文
					if(VSGService.getInstance().getLanguageType()==2){
						msgContent+=(uState==1)?"login":(dlg==1?"session timeout":"logout");
					}else{
						msgContent+=(uState==1)?"已登录":(dlg==1?"会话超时，请重新登录":"已登出");
					}
					toastText.setText(msgContent);
				}

				floatWindowView.rootView.setOnTouchListener(floatWindowView);
				floatWindowView.layout.addView(floatWindowView.rootView);

				floatWindowView.windowManager = (WindowManager) floatWindowView.context.getSystemService(Context.WINDOW_SERVICE);
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				// Below API 26 the legacy TYPE_SYSTEM_ERROR is used. From API 26
				// TYPE_APPLICATION_OVERLAY is required, and it needs the draw-over-other-apps
				// permission.
				params.type = Build.VERSION.SDK_INT<Build.VERSION_CODES.O?WindowManager.LayoutParams.TYPE_SYSTEM_ERROR:WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
				params.x = 0;
				params.y = 100;
				// 悬浮窗口半透明像素格式
				params.format = PixelFormat.TRANSLUCENT;
				params.alpha = 1.0f;
				floatWindowView.windowManager.addView(floatWindowView.layout, params);
				// Slides the layout down from 700 px above its position to its resting place in
				// 600 ms.
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(floatWindowView.layout, "translationY", -700, 0);
				objectAnimator.setDuration(600);
				objectAnimator.start();
				// Sent 2000 ms after posting, so the window stays fully in place for about 1.4 s
				// after the slide ends before message 20 reaches the view's handler.
				floatWindowView.handler.sendEmptyMessageDelayed(20, 2000);
			}


		}
	};
}
