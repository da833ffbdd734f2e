package com.torbezo.trustaccess.ui;

import android.os.Bundle;
import android.view.View;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.logic.ExternalKeyManager;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.tools.CertInfo;
import com.torbezo.trustaccess.tools.PublicFun;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialogWaitingBar;
import com.torbezo.trustaccess.ui.vsgcustom.VsgInputDialog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * What the certificate login pages share (CertAuthFragment, and BaseLoginFragment's certificate
 * tab): the certificates sorted into the lists they offer, and the login with a certificate on the
 * external key (the key looked for, its PIN asked for and checked, then the certificate login).
 * The page gets the key's results from onCreate to onDestroy.
 */
public abstract class ExternalKeyAuthFragment extends AuthBaseFragment implements ExternalKeyManager.ExternalKeyServiceReturn {

	protected ArrayList<CertInfo> mLocalRsaCerts = null;
	protected ArrayList<CertInfo> mLocalSM2Certs = null;
	protected ArrayList<CertInfo> mExternalRsaCerts = null;
	protected ArrayList<CertInfo> mExternalSignCerts = null;
	protected ArrayList<CertInfo> mExternalEncCerts  = null;

	private VsgInputDialog mVerifyPinDialog;
	private VsgDialogWaitingBar mProgressWaitingDialog = null;

	protected boolean mIsUsedSM2;
	// The key's certificate logs in as the first step (BaseLoginFragment), not as a second one.
	protected boolean mIsFirstLogin;
	private String mPin;
	private ExternalKeyManager.ExternalKeyTypeDetail mExternalKeyType;
	private boolean mRsaSignCert;
	private int mExternalKeyAppNum;
	private int mExternalKeyContrainerNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExternalKeyManager.getInstance().register(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregistering here stops key results from reaching this fragment after it is destroyed;
		// the page that replaces it has registered already.
		ExternalKeyManager.getInstance().unRegister(this);
	}

	/**
	 * Rebuilds the page's certificate boxes; also once the external certificates are cached.
	 */
	protected abstract void reFreshLoginBox();

	/**
	 * Sorts the certificates into the lists by type. Certificates of any type not listed in the
	 * switch are left out of every list.
	 */
	protected void sortCerts(ArrayList<CertInfo> certs)
	{
		mLocalRsaCerts = new ArrayList<CertInfo>();
		mLocalSM2Certs = new ArrayList<CertInfo>();
		mExternalRsaCerts = new  ArrayList<CertInfo>();
		mExternalSignCerts = new  ArrayList<CertInfo>();
		mExternalEncCerts = new  ArrayList<CertInfo>();
		CertInfo info;
		for(int i=0;i<certs.size();i++)
		{
			info = certs.get(i);
			switch(info.getCertType())
			{
				case LOCAL_RSA:
					mLocalRsaCerts.add(info);
					break;
				case LOCAL_SM2:
					mLocalSM2Certs.add(info);
					break;
				case EXTERNAL_RSA_SIGN:
				case EXTERNAL_RSA_ENC:
					mExternalRsaCerts.add(info);
					break;
				case EXTERNAL_SM2_SIGN:
					mExternalSignCerts.add(info);
					break;
				case EXTERNAL_SM2_ENC:
					mExternalEncCerts.add(info);
					break;
			}
		}

		// 处理SM2的证书对
		ArrayList<PublicFun.HashCertInfo> tempArray = new ArrayList<PublicFun.HashCertInfo>();
		for(int i=0;i<mExternalEncCerts.size();i++)
		{
			PublicFun.HashCertInfo hci = new PublicFun.HashCertInfo(false);
            tempArray.add(hci);
		}
		Iterator<CertInfo> signIterator = mExternalSignCerts.iterator();
		while(signIterator.hasNext())
		{
			CertInfo signInfo = signIterator.next();
			boolean isPair = false;
			// The paired encryption name replaces only the first "SIGN" with "ENC", so "SIGN_A"
			// must match a stored "ENC_A" exactly. A name without "SIGN" is compared unchanged.
			String encCertName = signInfo.getFileName().replaceFirst("SIGN", "ENC");
			for (int j = 0; j < mExternalEncCerts.size(); j++) {
				if (mExternalEncCerts.get(j).getFileName().equals(encCertName)) {
					isPair = true;
                    PublicFun.HashCertInfo hci = tempArray.get(j);
                    hci.ischecked = true;
					break;
				}
			}
			// Removing through the iterator avoids a ConcurrentModificationException. After this
			// loop only signing certificates with an encryption partner remain.
			if(!isPair)
				signIterator.remove();
		}
        // 从后往前删除，保证下标与tempArray对应
        for(int j = tempArray.size() - 1; j >= 0; j--)
        {
            PublicFun.HashCertInfo hci = tempArray.get(j);
            if(!hci.ischecked)
                mExternalEncCerts.remove(j);
        }
	}

	/**
	 * Handles each asynchronous result from the external key service. Both dialogs are closed
	 * first, so every branch starts with no waiting bar or PIN prompt on screen.
	 */
	@Override
	public void externalKeyServiceReturn(ExternalKeyManager.ExternalKeyServiceExcuteResult externalKeyServiceExcuteResult) {
		dismissProgressDialog();
		dismissPinDialog();
		if (externalKeyServiceExcuteResult == ExternalKeyManager.ExternalKeyServiceExcuteResult.EXCUTE_RESULT_OPENKEY_FAILED) {
			showErrorDialog(getString(R.string.sdkey_not_exist));
		} else if (externalKeyServiceExcuteResult == ExternalKeyManager.ExternalKeyServiceExcuteResult.EXCUTE_RESULT_OPENKEY_SUCCESS) {
			// Uses the key type, app and container numbers that checkUseKeyBeforeStartAuth stored
			// before the key check began.
			if (ExternalKeyManager.getInstance().checkKeyCertExist(mExternalKeyType, mIsUsedSM2, mRsaSignCert, mExternalKeyAppNum, mExternalKeyContrainerNum))
				showPinDialog(false);
			else {
				showErrorDialog(getString(R.string.sdkey_cert_not_exist));
			}
		} else if (externalKeyServiceExcuteResult == ExternalKeyManager.ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_SUCCESS) {
			// The PIN is saved to the profile before authentication starts, so the certificate
			// auth can use the PIN that was just verified.
			TrustaccessProfile.getInstance().setExternalKeypin(mPin);
			// mRsaSignCert is false for an SM2 certificate (checkUseKeyBeforeStartAuth's callers)
			AuthFunction.certificateAuth(mRsaSignCert, mIsFirstLogin, mExternalKeyAppNum, mExternalKeyContrainerNum);
		} else if (externalKeyServiceExcuteResult == ExternalKeyManager.ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_FAILED) {
			// A wrong PIN reopens the prompt with the error text. A locked key ends in an error
			// dialog instead.
			showPinDialog(true);
		} else if (externalKeyServiceExcuteResult == ExternalKeyManager.ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_LOCKED) {
			showErrorDialog(getString(R.string.sdkey_verify_pin_locked));
		} else if (externalKeyServiceExcuteResult == ExternalKeyManager.ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_OPENSDKEY_ERROR) {
			showErrorDialog(getString(R.string.sdkey_not_exist));
		} else if (externalKeyServiceExcuteResult == ExternalKeyManager.ExternalKeyServiceExcuteResult.EXCUTE_RESULT_VERIFY_PIN_ERROR) {
			showErrorDialog(getString(R.string.sdkey_verify_pin_other_error));
		} else if (externalKeyServiceExcuteResult == ExternalKeyManager.ExternalKeyServiceExcuteResult.EXCUTE_RESULT_CACHE_CERTS_SUCCESS) {
			// Caching external certificates changes the stored list, so the boxes are rebuilt.
			reFreshLoginBox();
		}
	}

	/**
	 * Stores the key parameters in fields because the result arrives later through
	 * externalKeyServiceReturn. The app and container numbers are read from the certificate file
	 * name.
	 */
	protected void checkUseKeyBeforeStartAuth(ExternalKeyManager.ExternalKeyTypeDetail keyType, String certName, boolean rsaSignCert) {
		mExternalKeyType = keyType;
		mRsaSignCert = rsaSignCert;
		mExternalKeyAppNum = PublicFun.readExternalCertAppNum(certName);
		mExternalKeyContrainerNum = PublicFun.readExternalCertContainerNum(certName);
		showProgressDialog(R.string.check_externalkey_exist);
		ExternalKeyManager.getInstance().checkExterKeyExist(keyType);
	}

	/**
	 * The text is set only when the dialog is created. Because dismissProgressDialog clears the
	 * field, each new waiting step gets a fresh dialog with its own text.
	 */
	private void showProgressDialog ( int waitingTextId){
		if (mProgressWaitingDialog == null) {
			mProgressWaitingDialog = new VsgDialogWaitingBar(getActivity(), true);
			mProgressWaitingDialog.setText(getString(waitingTextId));
			mProgressWaitingDialog.setCancelable(false);
		}
		mProgressWaitingDialog.show();
	}

	private void dismissProgressDialog () {
		if (mProgressWaitingDialog != null)
			mProgressWaitingDialog.dismiss();
		mProgressWaitingDialog = null;
	}

	private void dismissPinDialog() {
		if (mVerifyPinDialog != null) {
			mVerifyPinDialog.dismiss();
			mVerifyPinDialog = null;
		}
	}

	/**
	 * Builds a new prompt on every call. A wrong PIN shows the error text.
	 */
	public void showPinDialog(boolean pincodeError) {
		mVerifyPinDialog = new VsgInputDialog(getActivity());
		mVerifyPinDialog.setDialgText(getString(R.string.sdkey_pin_dialog_text));

		// 增加错误提示信息。
		if (pincodeError)
			mVerifyPinDialog.setDialgErrorText(getString(R.string.password_error));

		mVerifyPinDialog.setInputTypeUsePassword(true);
		mVerifyPinDialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 获取用户输入密码
				String pinCode = mVerifyPinDialog.getDialogInput();
				// Kept in mPin so the PIN can be saved to the profile once the key reports
				// success.
				mPin = pinCode;
				showProgressDialog(R.string.check_externalkeypin);
				ExternalKeyManager.getInstance().checkExterKeyPin(mExternalKeyType, mExternalKeyAppNum, pinCode);
                mVerifyPinDialog.dismiss();
			}
		});
		mVerifyPinDialog.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mVerifyPinDialog.dismiss();
			}
		});
		mVerifyPinDialog.show();
	}

	/**
	 * Confirming clears the auth error state before closing the dialog.
	 */
	private void showErrorDialog(String info) {
		final VsgDialog dialog = new VsgDialog(getActivity(), VsgDialog.DialogType.WARNING);
		dialog.setDialogTitle(getActivity().getString(R.string.vsg_dialog_common_tilte));
		dialog.setDialgText(info);
		dialog.setOnlyShowOneButton();
		dialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthStateManager.getStateManager().clearAuthError();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
