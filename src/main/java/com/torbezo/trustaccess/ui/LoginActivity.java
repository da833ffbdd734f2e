/*
 * Runs the login flow in one fragment container that follows the shared AuthStateManager. On
 * creation it shows the fragment mapped to the current auth state, then registers as a listener,
 * so later progress arrives in authSuccessCallback and failures in authFailedCallback. A success
 * callback can open a blocking progress dialog for a step in flight, start MainActivity once the
 * integration XML is fetched, run terminal authentication, or swap in the fragment mapped to the
 * new state. Failures go through reportAuthError, which keeps at most one error dialog open; the
 * dialog's buttons reset the auth state and pick the next one.
 */
package com.torbezo.trustaccess.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.data.VsgDataSource.UserInfo;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthState;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthStateCode;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthStateListener;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.LocalStateCode;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.tools.LanguageManager;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgProgress;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.util.EnumMap;
import java.util.List;

public class LoginActivity extends FragmentActivity implements AuthStateListener{

	private static final String LOG_RREFIX = LoginActivity.class.getSimpleName()+":";

	/**
	 * Maps each state that needs user input to the fragment class that collects it; three states
	 * share BaseLoginFragment. States not in the map are either handled by explicit cases in
	 * authSuccessCallback or only logged.
	 */
	private EnumMap<AuthState, Class<? extends Fragment>> stateMap;

	private AuthStateManager mAuthStateManager;
	private FragmentManager mFragmetManager;
	
	/**
	 * Points at whichever of mConnectDialog or mCancelDialog was shown last, so hideProgressDialog
	 * dismisses one object and clears all three fields.
	 */
	private VsgProgress mProgressDialog;
	private VsgProgress mConnectDialog;
	private VsgProgress mCancelDialog;
	
	/**
	 * While this is non-null an error dialog is up, and reportAuthError drops any further error.
	 */
	private VsgDialog mErrorDialog;
	/**
	 * Set by goToPwdForgetActivity and cleared in onStart; while it is true, errors that carry a
	 * message get no dialog.
	 */
	public boolean isToPwdForget;//从登录页面进入找回密码页面
	/** The login typed on BaseLoginFragment, saved once the gateway accepts it (AUTH_SUCCESS). */
	UserInfo mTypedUser;
	/**
	 * The map is filled here, before onCreate reads it.
	 */
	public LoginActivity(){
		stateMap=new EnumMap<>(AuthState.class);
		stateMap.put(AuthState.NEED_SWITCH_SERVER, ConnectFragment.class);
		stateMap.put(AuthState.NEED_LOGIN_AGAIN, BaseLoginFragment.class);
		stateMap.put(AuthState.NEED_BASE_PASSWORD_AUTH, BaseLoginFragment.class);
		stateMap.put(AuthState.NEED_BASE_CERT_AUTH, BaseLoginFragment.class);
		stateMap.put(AuthState.NEED_PASSWORD_AUTH,PasswordAuthFragment.class);
		stateMap.put(AuthState.NEED_USERNAMEPASSWORD_CHALLENGE_AUTH, UserPasswordChallengeAuthFragment.class);
		stateMap.put(AuthState.NEED_CERT_AUTH,CertAuthFragment.class);
		stateMap.put(AuthState.NEED_DYNAMIC_TOKEN,DynamicTokenAuthFragment.class);
		stateMap.put(AuthState.NEED_SMS_AUTH,SmsAuthFragment.class);
		stateMap.put(AuthState.NEED_COMMIT_TERMINAL_INFO,CommitTerminalInfoFragment.class);
		stateMap.put(AuthState.NEED_MODIFY_PASSWORD,FirstLoginModifyPasswordFragment.class);
		isToPwdForget=false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAuthStateManager=AuthStateManager.getStateManager();
		setContentView(R.layout.activity_login);
		Fragment newFragment = null;
		// A state with no mapping, such as NO_START or any BEGIN_ state, shows ConnectFragment; a
		// reflection failure falls back to ConnectFragment too.
		Class<? extends Fragment> fragClass=stateMap.get(mAuthStateManager.getAuthState());
		if(fragClass!=null) {
			try {
				newFragment = fragClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				newFragment = new ConnectFragment();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				newFragment = new ConnectFragment();
			}
		}
		else{
			newFragment=new ConnectFragment();
		}
		creatNewView(newFragment);
		// The listener is registered only after the first fragment transaction has been queued.
		mAuthStateManager.registerListener(this);
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageManager.attachBaseContext(newBase));
	}
	@Override
	protected void onDestroy() {
		// Dismisses any progress dialog before the window goes away and unregisters, so the
		// manager stops calling back into a destroyed activity.
		hideProgressDialog();
		super.onDestroy();
		if(mAuthStateManager!=null) {
			mAuthStateManager.unregisterListener(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		if(keyCode== KeyEvent.KEYCODE_BACK){
			// The back key goes to the fragment in the container, which must be an
			// AuthBaseFragment; returning true keeps the activity from finishing on its own.
			AuthBaseFragment frg =(AuthBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			frg.onBackKeyDown();
			return true;
		}
		 return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Coming back to this screen, including from the recovery screen, clears the flag so
		// errors are shown again; the language is reapplied each time the activity starts.
		isToPwdForget=false;
		LanguageManager.changeAppLanguage(this);
	}
	public void goToPwdForgetActivity(){
		this.isToPwdForget=true;
		Intent intent=new Intent(this, PwdForgetActivity.class);
		startActivity(intent);
	}
	/**
	 * Replaces whatever sits in fragment_container. commitAllowingStateLoss lets a state callback
	 * switch fragments even after the activity's state was saved, but such a change is lost if the
	 * activity is recreated.
	 */
	public void creatNewView(Fragment newFragment) {
		if (mFragmetManager == null) {
			mFragmetManager = getSupportFragmentManager();
		}
		FragmentTransaction transaction = mFragmetManager.beginTransaction();
		transaction.replace(R.id.fragment_container, newFragment);
		transaction.commitAllowingStateLoss();
	}

	//检查并请求蓝牙连接权限，无论是否授予都继续进行终端认证
	@RequiresApi(api = Build.VERSION_CODES.S)
	private void checkBluetoothConnectPermission() {
		// Terminal auth runs with false whether the permission is granted or denied; request code
		// 1024 tags this request in the results forwarded by onActivityResult and
		// onRequestPermissionsResult.
		PermissionAlertInfo permissionAlertInfo =
			new PermissionAlertInfo(getString(R.string.req_permission_bluetooth_connect_title),
				getString(R.string.req_permission_bluetooth_connect_message));
		EasyPermission.build().mRequestCode(1024)
			.mAlertInfo(permissionAlertInfo)
			.setAutoOpenAppDetails(true)
			.mPerms(Manifest.permission.BLUETOOTH_CONNECT)
			.mResult(new EasyPermissionResult() {
				@Override
				public void onPermissionsAccess(int requestCode) {
					super.onPermissionsAccess(requestCode);
					AuthFunction.terminalAuth(false);
				}

				@Override
				public void onPermissionsDismiss(int requestCode, List<String> permissions) {
					super.onPermissionsDismiss(requestCode, permissions);
					AuthFunction.terminalAuth(false);
				}

				@Override
				public boolean onDismissAsk(int requestCode, List<String> permissions) {
					return super.onDismissAsk(requestCode, permissions);
				}

				@Override
				public void openAppDetails() {
					super.openAppDetails();
				}
			}).requestPermission();
	}

	private Fragment getNowFragment() {
		// Returns null when the container holds no fragment.
		return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}
	/**
	 * Returns whether the error was consumed; code 0 means no error and closes any open dialog.
	 * While the state is NEED_LOGIN_AGAIN, BEGIN_TO_LOGOUT or NEED_SWITCH_SERVER, errors are
	 * swallowed without a dialog.
	 */
	private boolean reportAuthError(int errCode,String errMsg) {
		if (errCode == 0) {
			hideErrorDialog();
			return false;
		}
		if(mErrorDialog!=null){//已经有错误提示,不处理
			return true;
		}
		if(mAuthStateManager.getAuthState()==AuthState.NEED_LOGIN_AGAIN||
			mAuthStateManager.getAuthState()==AuthState.BEGIN_TO_LOGOUT||
			mAuthStateManager.getAuthState()==AuthState.NEED_SWITCH_SERVER) {
			return true;
		}
		hideProgressDialog();
		Log.e("TrustAccess", LOG_RREFIX +"错误码:"+Integer.toHexString(errCode) );
		// A message from the caller wins over the local code table, but it is suppressed while the
		// recovery screen is in front; codes other than an unreachable gateway or an SSL failure
		// get the generic text.
		if (errMsg != null) {
			if (isToPwdForget) {
				return true;
			}
			showErrorDialog(errMsg);
		}
		else if (errCode == LocalStateCode.GATEWAY_INACCESSIBLE) {
			showErrorDialog(R.string.error_unreachable);
		}
		else if(errCode==LocalStateCode.CONNECT_SSL_ERROR){
			showErrorDialog(R.string.error_connect_ssl);
		}
		else {
			showErrorDialog(R.string.error_generic);
		}
		return true;
	}

	private void showErrorDialog(int messageID) {
		showErrorDialog(getString(messageID));
	}

	private void showErrorDialog(String message) {
		// State and error code are captured when the dialog is built, so the OK handler still acts
		// on the failure that opened it even though it clears both first.
		final AuthState state=mAuthStateManager.getAuthState();
		final int error=mAuthStateManager.getAuthErrorCode();
		// Only CERT_AUTH_FAILED is logged with the fixed certificate text, but all five
		// certificate codes below display it.
		if(error==AuthStateCode.CERT_AUTH_FAILED){
			LogManager.writeLog(getString(R.string.certauth_failed));
		}
		else {
			LogManager.writeLog(message);
		}
		mErrorDialog = new VsgDialog(this, VsgDialog.DialogType.WARNING);
		mErrorDialog.setForLogin();
		mErrorDialog.setDialogTitle(getString(R.string.vsg_dialog_common_tilte));
		if(error==AuthStateCode.CERT_AUTH_FAILED||
		   error==AuthStateCode.CERT_CHECK_ERROR||
		   error==AuthStateCode.CERT_EXPRIED_ERROR||
		   error==AuthStateCode.CERT_REVOKED_ERROR||
		   error==AuthStateCode.CERT_SIGNATURE_ERROR){
			mErrorDialog.setDialgText(getString(R.string.certauth_failed));
		}
		else{
			mErrorDialog.setDialgText(message);
		}
		mErrorDialog.setCancelButtonText(getString(R.string.show_log));
		mErrorDialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After clearing: an illegal MTF request always returns to login; a failure during
				// an in-page step such as SMS, captcha or password change keeps the current
				// fragment; an unreachable gateway goes to server selection; anything else returns
				// to login.
				mAuthStateManager.clearAuthState();
				mAuthStateManager.clearAuthError();
				hideErrorDialog();
				if(error==AuthStateCode.MTF_REQUEST_NOT_LEGAL){
					mAuthStateManager.setAuthState(AuthState.NEED_LOGIN_AGAIN);			}
				else {
					if (state == AuthState.BEGIN_GET_VERIFICATION_CODE_IMAGE ||
						state == AuthState.BEGIN_TO_VERIFICATION_CODE_AUTH ||
						state == AuthState.BEGIN_TO_USERNAMEPASSWORD_CHALLENGE_AUTH ||
						state == AuthState.BEGIN_TO_SEND_SMS_REQUEST ||
						state == AuthState.BEGIN_TO_SMS_AUTH ||
						state == AuthState.BEGIN_TO_FIRSTLOGIN_MODIFYPASSWD ||
						state == AuthState.BEGIN_TO_DYNAMICTOKEN_AUTH) {
						//停留在当前页面
					} else if (error == LocalStateCode.GATEWAY_INACCESSIBLE) {
						mAuthStateManager.setAuthState(AuthState.NEED_SWITCH_SERVER);
					} else {
						mAuthStateManager.setAuthState(AuthState.NEED_LOGIN_AGAIN);
					}
				}
			}
		});
		mErrorDialog.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show log opens LogActivity and resets state and error like OK does, but sets no
				// next state.
				Intent intent=new Intent(LoginActivity.this,LogActivity.class);
				startActivity(intent);
				mAuthStateManager.clearAuthError();
				mAuthStateManager.clearAuthState();
				hideErrorDialog();
			}
		});
		mErrorDialog.show();
	}

	private void hideErrorDialog() {
	    if (mErrorDialog != null) {
			mErrorDialog.dismiss();
			// Nulling the field lets reportAuthError show dialogs again.
			mErrorDialog = null;
		}
	}
	
	private void showConnectDialog(AuthState authState) {
		// If a connect dialog is already open only its text changes; otherwise any other progress
		// dialog is closed and a non-cancelable one takes its place.
		int msgID=new AuthAndTunnelStateIDMap().getAuthStateID(authState);
		if (mConnectDialog != null) {
			mConnectDialog.setText(msgID);
			return;
		}
		hideProgressDialog();
		mConnectDialog = new VsgProgress(this,true);
		mConnectDialog.setText(msgID);
		mConnectDialog.setCancelable(false);
		mConnectDialog.show();
		mProgressDialog = mConnectDialog;
	}
	private void showCancelDialog(){
		// A cancel dialog that is already showing is kept as is; otherwise it replaces any connect
		// dialog.
		if (mCancelDialog != null) return;
		hideProgressDialog();
		mCancelDialog = new VsgProgress(this);
		mCancelDialog.setText(R.string.cancel_description);
		mCancelDialog.setCancelable(false);
		mCancelDialog.show();
		mProgressDialog = mCancelDialog;
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			mConnectDialog=null;
			mCancelDialog=null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both result hooks forward to EasyPermissionHelper so it can reach the callbacks set up
		// in checkBluetoothConnectPermission.
		EasyPermissionHelper.getInstance().onActivityResult(requestCode,resultCode,data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		super.onRequestPermissionsResult(requestCode,permissions, grantResults);
		EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults,this);
	}

	@Override
	public void authSuccessCallback(AuthState nextState, String msg) {
		Log.i("TrustAccess", LOG_RREFIX + "-------->state:" + nextState.name());
		// Each state change first closes both dialogs, so the in-flight cases below open a fresh
		// connect dialog.
		hideErrorDialog();
		hideProgressDialog();
		int msgID = new AuthAndTunnelStateIDMap().getAuthStateID(nextState);
		// -1 means the state has no log text.
		if(msgID!=-1) {
			LogManager.writeLog(TrustAccessApp.getContext().getString(msgID));
		}
		switch(nextState) {
			case NO_START:
			case CHECK_SESSION:
				break;
			case AUTH_SUCCESS:
				// This activity listens before its fragments, so FirstLoginModifyPasswordFragment
				// then changes the password of the record saved here.
				if (mTypedUser != null) {
					VsgDataSource data = new VsgDataSource(this).open();
					data.refreshUserInfoRecord(mTypedUser);
					data.close();
					mTypedUser = null;
				}
				break;
			case CONNECTING_SEVER://开始连接
			case GET_VERIFICATION_CODE_STATE:
			case BEGIN_TO_VERIFICATION_CODE_AUTH:
			case GET_INTERGRATION_XML:
			case BEGIN_TO_SEND_SMS_REQUEST://发送短信验证码请求
			case BEGIN_TO_AUTH:
			case BEGIN_TO_GET_REGISTERINFO_AUTH:
			case BEGIN_TO_USERNAMEPASSWORD_CHALLENGE_AUTH:
			case BEGIN_TO_SMS_AUTH:
			case BEGIN_TO_PASSWORD_AUTH:
			case BEGIN_TO_CERT_AUTH:
			case BEGIN_GET_VERIFICATION_CODE_IMAGE:
				showConnectDialog(nextState);
				break;
			case BEGIN_TO_CANCEL:
			case BEGIN_TO_LOGOUT:
				showCancelDialog();
				break;
			case GET_INTERGRATION_XML_SUCCESS:
				LogManager.writeLog("["+UserProfile.getUserProfile().getUserName()+"]"+
					TrustAccessApp.getContext().getString(R.string.user_on_line));
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				// The action marks that MainActivity was started from the login screen.
				intent.setAction("start_mainactivity_from_loginactivity");
				startActivity(intent);
				break;
			case NEED_TERMINAL_AUTH:
				//Android 12需要requestpermission BLUETOOTH_CONNECT
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
					//只请求首次
					if(!TrustaccessProfile.getInstance().isBluetoothConnectPermissionChecked()) {
						// The profile flag is set before the request, so on Android 12 and later
						// BLUETOOTH_CONNECT is asked for once ever, even if it is denied; terminal
						// auth goes ahead on every path.
						TrustaccessProfile.getInstance().setBluetoothConnectPermissionChecked(true);
						checkBluetoothConnectPermission();
					}
					else{
						AuthFunction.terminalAuth(false);
					}
				}
				else{
					AuthFunction.terminalAuth(false);
				}
				break;
			default:
				hideProgressDialog();//除了上述，都在这里进行处理
				Class<? extends Fragment> fragClass=stateMap.get(nextState);
				if(fragClass != null){
					Log.i("TrustAccess", "------>Find fragment:" + fragClass.getCanonicalName());
					try {
						// The mapped fragment is only created when a different class is showing,
						// so NEED_LOGIN_AGAIN followed by NEED_BASE_PASSWORD_AUTH keeps the same
						// BaseLoginFragment instance; unmapped states are only logged.
						if(getNowFragment().getClass()!=fragClass){//当前页面不是要跳转的，则跳转，否则不跳转
							Fragment fragment = fragClass.newInstance();
							creatNewView(fragment);
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						Log.e("TrustAccess",LOG_RREFIX +"The default constructor is not visibale!");
					}
					catch(InstantiationException e)
					{
						e.printStackTrace();
						Log.e("TrustAccess",LOG_RREFIX +"The instance cann't be created!");
					}
				}
                else {
					Log.i("TrustAccess", LOG_RREFIX + "!!! Unable to handle the AuthState: " + nextState.name());
				}
				break;
		}
	}

	@Override
	public void authFailedCallback(int errorCode, String errorMsg) {
		Log.i("TrustAccess",LOG_RREFIX + "-------->errcode:"+Integer.toHexString(errorCode)+",errmsg:"+errorMsg);
		// The open error dialog is dismissed first, so the newest failure replaces it.
		hideErrorDialog();
		hideProgressDialog();
		reportAuthError(errorCode,errorMsg);
	}
}
