/*
 * Connects to the most recently used saved gateway without user input, logs in with its stored
 * credentials and starts the VPN tunnel. onCreate passes the gateway to VSGService, and
 * setGatewayInfoCallback then picks password or certificate login from the gateway's saved auth
 * type. A certificate login that needs a hardware key first goes through ExternalKeyManager's
 * asynchronous checks: key present, then PIN, then certificate on the key. Each answer comes back
 * through externalKeyServiceReturn, and certStartAuth runs only after they pass. AuthStateManager
 * reports progress to authSuccessCallback, and once the integration XML lists at least one tunnel,
 * VPN permission is requested and the tunnel started. Each failure path ends by finishing the
 * activity.
 */
package com.torbezo.trustaccess.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.data.VsgDataSource.AuthType;
import com.torbezo.trustaccess.data.VsgDataSource.CertUseInfo;
import com.torbezo.trustaccess.data.VsgDataSource.ServerInfo;
import com.torbezo.trustaccess.data.VsgDataSource.UserInfo;
import com.torbezo.trustaccess.logic.ExternalKeyManager;
import com.torbezo.trustaccess.logic.ExternalKeyManager.ExternalKeyServiceExcuteResult;
import com.torbezo.trustaccess.logic.ExternalKeyManager.ExternalKeyServiceReturn;
import com.torbezo.trustaccess.logic.ExternalKeyManager.ExternalKeyTypeDetail;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.VSGService.SetGatewayInfoListener;
import com.torbezo.trustaccess.sdks.VSGService.SetGatewayInfoRetCode;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthState;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager.AuthStateListener;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.tools.CertInfo;
import com.torbezo.trustaccess.tools.CertInfo.CertType;
import com.torbezo.trustaccess.tools.LanguageManager;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.tools.PublicFun;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgInputDialog;

import java.util.ArrayList;

public class AutoConnectActivity extends Activity implements AuthStateListener,ExternalKeyServiceReturn,SetGatewayInfoListener{
	private final String TAG = "AutoConnectActivity";
	/**
	 * Host and port copied from the newest saved server in onCreate. mConnectGateway also keys the
	 * saved-user and auth-type lookups.
	 */
	private String mConnectGateway = null;
	private int mConnectPort;
	private VsgDataSource mDataSource;
	private AuthStateManager mStateManager;
	private ArrayList<ServerInfo> mServerInfos;

	private String mUsername;
	private String mPassword;
	/**
	 * Set to 1 only by handleBaseCertAuth before the key check. externalKeyServiceReturn reads it
	 * after a successful check to choose password or certificate auth.
	 */
	private int mAuthType;//0,密码认证；1,证书认证
	private CertUseInfo mCertUseInfo;

	/**
	 * External-key state written by checkUseKeyBeforeStartAuth and the PIN dialog, then read back
	 * by externalKeyServiceReturn across its asynchronous results. When mPin is null, the user is
	 * asked for the PIN.
	 */
	private boolean mIsUsedSM2;
	private ExternalKeyTypeDetail mExternalKeyType;
	private int mExternalKeyAppNum;
	private int mExternalKeyContrainerNum;
	private boolean mRsaSignCert;
	private String mPin;
	private boolean mCheckPinSaveUseCert;
	private String mCheckPinSaveCert;
	/**
	 * PIN dialog currently open, or null. dismissPinDialog closes and clears it whenever a key
	 * result arrives.
	 */
	private VsgInputDialog mVerifyPinDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SM2 standard flag is read once and passed to AuthFunction, so later auth calls
		// follow the same standard.
		mIsUsedSM2 = PreferenceKeyConfig.IsGuoMiStandard(TrustAccessApp.getContext());
		
		AuthFunction.setGuomiStandard(mIsUsedSM2);
		mStateManager = AuthStateManager.getStateManager();
		mStateManager.registerListener(this);
	
		mDataSource = new VsgDataSource(this);
		mDataSource.open();
		
		// Servers come newest first, so index 0 is the last one used.
		mServerInfos = mDataSource.getServerInfoByDescendingTime();
		// With no saved server the activity finishes before any listener is registered. onDestroy
		// still unregisters the listeners.
		if(mServerInfos != null && mServerInfos.size() != 0)
		{
			mConnectGateway = mServerInfos.get(0).getGateway();
			mConnectPort = mServerInfos.get(0).getPort();
		}
		else
		{
			finish();
			return;
		}
		
		// The listener is registered before setGatewayInfo is called, so that call's result can
		// reach setGatewayInfoCallback.
		VSGService.getInstance().registerSetGatewayInfoListener(this);
		VSGService.getInstance().setGatewayInfo(mConnectGateway, mConnectPort);
		// ExternalKeyManager holds one registrant; onDestroy unregisters it while it is still this
		// activity.
		ExternalKeyManager.getInstance().register(this);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so resources load in the language chosen through LanguageManager.
		super.attachBaseContext(LanguageManager.attachBaseContext(newBase));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This also runs after onCreate's early finish. The data source was opened before that
		// return, so closing it is still valid.
		mDataSource.close();
		mStateManager.unregisterListener(this);
		VSGService.getInstance().unregisterSetGatewayInfoListener(this);
		ExternalKeyManager.getInstance().unRegister(this);
	}
	
	/**
	 * Asks the system for VPN consent. prepare returns null when consent already exists, and then
	 * the result handler is called directly with RESULT_OK, so both paths meet in onActivityResult
	 * with request 0. An IllegalStateException, or a missing consent activity, finishes the
	 * activity without a tunnel.
	 */
	private void prepareVPNService()
	{
		Intent intent;

        try {
            intent = VpnService.prepare(this);
        } catch (IllegalStateException e) {
            Log.e("TrustAccess","VpnService.prepare failed!!!");
            finish();
            return;
        }
        if (intent != null) {
            try {
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException ane) {
                Log.e("TrustAccess", "VpnService.prepare startActivityForResult failed!!!");
                finish();
            }
        } else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
	}
	
	@Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request 0 is the VPN consent. The tunnel starts only on RESULT_OK, but the activity
        // finishes either way.
        switch (request) {
            case 0:
                if (result == Activity.RESULT_OK) {
                	VSGService.getInstance().startNCTunnel(this, null);
                }
                finish();
                break;

            default:
                super.onActivityResult(request, result, data);
        }
    }

	/*
	 * 开启Vpn服务之前，登录时是否需要校验key
	 * [1]国密:证书认证(软证书除外)时，或username密码认证使用SM2证书时需要检测
	 * [2]非国密:证书认证(非证书登录)时,或username密码认证使用RSA证书时需要检测
	 */
	private boolean loginNeedCheckKey(int type,CertUseInfo certUseInfo)
	{
		if(mIsUsedSM2)
		{
			if(certUseInfo == null || certUseInfo.mUseType != CertType.LOCAL_SM2)
			{
				return true;
			}
		}
		else
		{
			if(certUseInfo != null && (certUseInfo.mUseType == CertType.EXTERNAL_RSA_SIGN || 
					certUseInfo.mUseType == CertType.EXTERNAL_RSA_ENC))
			{
				return true;
			}
		}
		return false;
	}
	
	//首先检查key是否存在
	private void checkUseKeyBeforeStartAuth(ExternalKeyTypeDetail externalKeyType, String certname,String pin,boolean rsaCertType)
	{
		mExternalKeyType = externalKeyType;
		mPin = pin;
		mRsaSignCert = rsaCertType;
		mExternalKeyAppNum = PublicFun.readExternalCertAppNum(certname);
		mExternalKeyContrainerNum = PublicFun.readExternalCertContainerNum(certname);
		ExternalKeyManager.getInstance().checkExterKeyExist(mExternalKeyType);
	}

	private void certStartAuth()
	{
		// The saved certificate choice is reloaded here rather than passed in. Both the direct
		// path and the key-check path end in this method.
		CertUseInfo useInfo = mDataSource.getCertUseInfo();
		if(useInfo.mCertName1 == null)
		{
			Log.e(TAG, TAG + ",CertUseInfo certname1 is null,exit!!!");
			finish();
			return;
		}
		CertInfo certInfo = foundCertInfoByCertTypeAndName(useInfo,true);
		if(certInfo == null)
		{
			Log.e(TAG, TAG + ",not found certinfo by certname,exit!!!");
			finish();
			return;
		}
		
		switch(useInfo.mUseType)
		{
		case LOCAL_RSA:
			AuthFunction.certificateAuth(certInfo.getFileName(),certInfo.getPassword(),true);
			break;
		case EXTERNAL_RSA_SIGN:
		case EXTERNAL_RSA_ENC:
		case EXTERNAL_SM2_SIGN:
		case EXTERNAL_SM2_ENC:
			// External keys authenticate with the app and container numbers held in fields, which
			// checkUseKeyBeforeStartAuth sets. The first flag is true only for an RSA sign
			// certificate.
			AuthFunction.certificateAuth(certInfo.getCertType() == CertType.EXTERNAL_RSA_SIGN,
					true,mExternalKeyAppNum,mExternalKeyContrainerNum);
			break;
		case LOCAL_SM2:
		{
			// LOCAL_SM2 also needs its encryption certificate, matched by mCertName2.
			CertInfo certEncInfo = foundCertInfoByCertTypeAndName(useInfo,false);
			if(certEncInfo == null)
			{
				Log.e(TAG, TAG + ",not found enc certinfo by certname,exit!!!");
				finish();
				return;
			}
			
			AuthFunction.certificateAuth(certInfo.getFileName(),certInfo.getPassword(),
					certEncInfo.getFileName(),certEncInfo.getPassword(),true);
			
			break;
		}
		default:
			break;	
		}
	}
	
	@Override
	public void externalKeyServiceReturn(ExternalKeyServiceExcuteResult result) {
		dismissPinDialog();
		if(result == ExternalKeyServiceExcuteResult.EXCUTE_RESULT_CHECK_SUCCESS)
		{
			// Password login goes straight to auth after a passed check.
			if(mAuthType == 0)
			{
				AuthFunction.usernamepwdAuth(mUsername, mPassword, true);
			}
			else
			{
				certStartAuth();
			}
		}
		else if(result == ExternalKeyServiceExcuteResult.EXCUTE_RESULT_OPENKEY_FAILED)
		{
			//key被拔出了
			showErrorDialog(getString(R.string.sdkey_not_exist));
		}
		else if(result == ExternalKeyServiceExcuteResult.EXCUTE_RESULT_OPENKEY_SUCCESS)
		{
			if(mPin != null)
			{
				ExternalKeyManager.getInstance().checkExterKeyPin(mExternalKeyType,mExternalKeyAppNum,mPin);
			}
			else
			{
				showPinDialog(false);
			}
		}
		else if(result == ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_SUCCESS)
		{
			TrustaccessProfile.getInstance().setExternalKeypin(mPin);
			if(ExternalKeyManager.getInstance().checkKeyCertExist(mExternalKeyType, mIsUsedSM2, mRsaSignCert, 
					mExternalKeyAppNum, mExternalKeyContrainerNum))
			{
				certStartAuth();
			}
			else
			{
				//找不到对应证书
				showErrorDialog(getString(R.string.sdkey_cert_not_exist));
			}
		}
		else if(result == ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_FAILED)
		{
			//显示pin错误
			showPinDialog(true);
		}
		else if(result == ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_LOCKED)
		{
			//显示key被锁定
			showErrorDialog(getString(R.string.sdkey_verify_pin_locked));
		}
		else if(result == ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_OPENSDKEY_ERROR)
		{
			//显示key不存在
			showErrorDialog(getString(R.string.sdkey_not_exist));
		}
		else if(result == ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_ERROR)
		{
			showErrorDialog(getString(R.string.sdkey_verify_pin_other_error));
		}
	}
	
	private void dismissPinDialog()
	{
		if(mVerifyPinDialog != null)
		{
			mVerifyPinDialog.dismiss();
			mVerifyPinDialog = null;
		}
	}
	
	/**
	 * Builds a masked PIN dialog. OK keeps the input in mPin and verifies it again through
	 * ExternalKeyManager. Cancel abandons auto-connect by finishing the activity. pinwrong adds
	 * the error line shown on a retry.
	 */
	public void showPinDialog(boolean pinwrong) {
		mVerifyPinDialog = new VsgInputDialog(this);
		mVerifyPinDialog.setDialgText(getString(R.string.sdkey_pin_dialog_text));
		if (pinwrong)
			mVerifyPinDialog.setDialgErrorText(getString(R.string.password_error));
		mVerifyPinDialog.setInputTypeUsePassword(true);
		mVerifyPinDialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inputpin = mVerifyPinDialog.getDialogInput();
				mPin = inputpin;
				ExternalKeyManager.getInstance().checkExterKeyPin(mExternalKeyType, mExternalKeyAppNum, inputpin);
				mVerifyPinDialog.dismiss();
			}
		});
		
		mVerifyPinDialog.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVerifyPinDialog.dismiss();
				finish();
			}
		});
		
		mVerifyPinDialog.show();
	}


	/**
	 * One-button warning. OK clears the pending auth error in AuthStateManager, then finishes the
	 * activity.
	 */
	private void showErrorDialog(String text)
	{
		final VsgDialog dialog = new VsgDialog(this, VsgDialog.DialogType.WARNING);
		dialog.setDialogTitle(getString(R.string.vsg_dialog_common_tilte));
		dialog.setDialgText(text);
		dialog.setOnlyShowOneButton();
		dialog.setOkClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AuthStateManager.getStateManager().clearAuthError();
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Password auto-login needs all of these: the newest saved user for this gateway, a non-null
	 * username and password, and both remember-password and automatic-login set. Any miss logs and
	 * finishes. For example, a remembered password with automatic login off ends at the second
	 * check.
	 */
	private void handleBasePasswordAuth() {
		ArrayList<UserInfo> userInfos = mDataSource.getUserInfoByDescendingTime(mConnectGateway);
		if(userInfos.size() == 0)
		{
			Log.e(TAG, TAG + ",password auth,username and password is not exist,exit!!!");
			finish();
			return;
		}
		
		mUsername = userInfos.get(0).getUsername();
		mPassword = userInfos.get(0).getPassword();
		
		if(mUsername == null || mPassword == null)
		{
			Log.e(TAG, TAG + ",password auth,username or password is null,exit!!!");
			finish();
			return;
		}
		
		boolean rememberpassword = userInfos.get(0).isRemeberPassword();
		boolean isautomaticlogin = userInfos.get(0).isAutomaticLogin();
		if(!rememberpassword)
		{
			Log.e(TAG, TAG + ",not remeberpassword,exit!!!");
			finish();
			return;
		}
		else if(!isautomaticlogin)
		{
			Log.e(TAG, TAG + ",not automaticlogin,exit!!!");
			finish();
			return;
		}
		else
		{
			AuthFunction.usernamepwdAuth(mUsername, mPassword, true);
		}
	}
	
	/*
	 * 1:LOCAL_RSA与EXTERNAL_RSA_SIGN,EXTERNAL_RSA_ENC,EXTERNAL_SM2_SIGN,EXTERNAL_SM2_ENC是一对一的关系，因此比较的是证书名字
	 * 2:LOCAL_SM2与LOCAL_SM2_ENC是一对二的关系，因此需要判断是签名证书(signCert)还是证书加密证书(encCert)
	 */
	private CertInfo foundCertInfoByCertTypeAndName(CertUseInfo certUseInfo,boolean signCert)
	{
		// Keeps stored certificates whose type equals the use type and returns the first whose
		// file name matches, or null. For LOCAL_SM2, signCert true matches mCertName1 and false
		// matches mCertName2, so one saved choice can resolve two certificates.
		ArrayList<CertInfo> allcerts = mDataSource.getAllCerts();
		for(CertInfo info : allcerts)
		{
			if(info.getCertType() != certUseInfo.mUseType)
			{
				continue;
			}
			
			switch(certUseInfo.mUseType)
			{
			case LOCAL_RSA:
			case EXTERNAL_RSA_SIGN:
			case EXTERNAL_RSA_ENC:
			case EXTERNAL_SM2_SIGN:
			case EXTERNAL_SM2_ENC:
				if(info.getFileName() != null && info.getFileName().equals(certUseInfo.mCertName1))
				{
					return info;
				}
				break;
			case LOCAL_SM2:
				if(signCert && info.getFileName() != null && info.getFileName().equals(certUseInfo.mCertName1))
				{
					return info;
				}
				else if(!signCert && info.getFileName() != null && info.getFileName().equals(certUseInfo.mCertName2))
				{
					return info;
				}
				break;
			}
		}
		return null;
	}
	
	private void handleBaseCertAuth() {
		// Certificate auto-login proceeds only when the saved auto-login flag is set.
		CertUseInfo certUseInfo = mDataSource.getCertUseInfo();
		if(!certUseInfo.mIsAutoLogin)
		{
			Log.e(TAG, TAG + ",not automaticlogin,exit!!!");
			finish();
			return;
		}
		
		// The key type is read from the certificate's name and the sign flag from its type, as
		// CertAuthFragment does; mPin is passed as it is held (the user is asked when it is null).
		if(loginNeedCheckKey(1,certUseInfo))
		{
			mAuthType = 1;
			if(certUseInfo.mCertName1 == null)
			{
				Log.e(TAG, TAG + ",CertUseInfo certname1 is null,exit!!!");
				finish();
				return;
			}
			checkUseKeyBeforeStartAuth(ExternalKeyManager.getInstance().externalKeyGetTypeByName(certUseInfo.mCertName1),certUseInfo.mCertName1, 
					mPin, certUseInfo.mUseType == CertType.EXTERNAL_RSA_SIGN);
		}
		else
		{
			certStartAuth();
		}
	}
	

	@Override
	public void setGatewayInfoCallback(SetGatewayInfoRetCode code) {
		switch(code)
		{
		case SETGATEWAYINFO_RESOLVE_FAILED:
			Log.e(TAG,getString(R.string.connect_parsedomain_failed));
			finish();
			break;
		case SETGATEWAYINFO_MIDDLE_ATTACK:
			Log.e(TAG,getString(R.string.connect_failed_middle_attack));
			finish();
			break;
		case SETGATEWAYINFO_SUCCESS:
		{
			AuthType authType = mDataSource.getGatewayUsedAuthType(mConnectGateway);
			if(authType == AuthType.PASSWORD_AUTH)
			{
				handleBasePasswordAuth();
			}
			else
			{
				handleBaseCertAuth();
			}
			break;
		}
		case SETGATEWAYINFO_UNREACHABLE:
			Log.e(TAG,getString(R.string.connect_gateway_unreachable));
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void authSuccessCallback(AuthState state,String extra) {
		Log.i(TAG,"------------>state:"+state.name());
    	switch(state)
		{
		case DONT_NEED_VERIFICATION_CODE:
		{
			AuthType authType = mDataSource.getGatewayUsedAuthType(mConnectGateway);
			if(authType == AuthType.PASSWORD_AUTH)
			{
				handleBasePasswordAuth();
			}
			else
			{
				handleBaseCertAuth();
			}
			break;
		}
    	case NEED_VERIFICATION_CODE:
    		Log.e(TAG,TAG + ",need verifycode,exit!!!");
    		finish();
    		break;
		case GET_INTERGRATION_XML_SUCCESS:
			LogManager.writeLog("["+UserProfile.getUserProfile().getUserName()+"]"+
					TrustAccessApp.getContext().getString(R.string.user_on_line));
			// With no tunnel in the profile, nothing more is started here.
			if(VpnProfile.getVpnProfile().getNcTunnelInfos().size() != 0)
			{
				prepareVPNService();
			}
			break;
		case CONNECTING_SERVER_SUCCESS:
		case GET_VERIFICATION_CODE_STATE:
		case GET_INTERGRATION_XML:
        case BEGIN_TO_AUTH:
        case BEGIN_TO_PASSWORD_AUTH:
        case BEGIN_TO_CERT_AUTH:
        case AUTH_SUCCESS:
        	break;
        default:
        	finish();
		}
	}
	
	@Override
    public void authFailedCallback(int errCode,String msg) {
		// Error code 0 is treated as no failure and ignored.
		if(errCode != 0)
		{
			finish();
		}
	}
}
