/*
 * Shows a certificate login screen. The user first picks a source from the cert_types drop-down,
 * then picks certificates: one RSA drop-down, or a signing and an encryption drop-down when the
 * SM2 standard preference is on. onCreate opens the data source and onCreateView binds the views.
 * Each onResume stores the preference in mIsUsedSM2, swaps the visible group and calls
 * reFreshLoginBox, which reloads certificates and fills the drop-downs through showLocalCerts or
 * showExternalCerts. Item clicks update the mSelect* fields, and the login button checks the
 * drop-down text before starting a local or external-key certificate auth.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.certinstaller.CertInstallerMain;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.logic.ExternalKeyManager;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.tools.CertInfo;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.tools.PublicFun;
import com.torbezo.trustaccess.ui.externalstoragepermission.RequestExternalStoragePermissionHelper;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropText;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

import java.util.ArrayList;

public class CertAuthFragment extends ExternalKeyAuthFragment {
	private static final String LOG_RREFIX = "CertAuthFragment" + ":";

	/**
	 * Source drop-down; reFreshLoginBox compares its text with mCertTypes[0] to choose between
	 * local and external lists.
	 */
	private VsgDropText mCertTypeSelect;
	private String[] mCertTypes;
	private VsgDropText mRsaCertSelect;
	private VsgDropText mSignCertSelect;
	private VsgDropText mEncCertSelect;
	private RelativeLayout mRsaCertGroup;
	private RelativeLayout mSM2CertGroup;
	private Button mButton;
	private RelativeLayout mReturn;
	private CertTypeListAdapter mCertTypeListAdapter;

	/**
	 * Certificates the login button uses. The show methods set each to the first list entry, or to
	 * null when that list is empty, and item clicks replace them.
	 */
	private CertInfo mSelectRsaCert;
	private CertInfo mSelectSignCert;
	private CertInfo mSelectEncCert;

	private ArrayList<CertInfo> mCerts = null;

	private VsgDataSource mDataSource;


	private boolean mCheckPinSaveUseCert;
	private String mCheckPinSaveCert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened here and closed in onDestroy, so one open data source serves every
		// reFreshLoginBox call while the fragment lives.
		mDataSource = new VsgDataSource(getActivity());
		mDataSource.open();
		mCertTypes = getResources().getStringArray(R.array.cert_types);

	}

	@Override
	public void onResume()
	{
		super.onResume();
        // 处理国密切换。
        if(mIsUsedSM2 = PreferenceKeyConfig.IsGuoMiStandard(TrustAccessApp.getContext())){
            // The condition above assigns mIsUsedSM2 and tests it in one step. The flag read by
            // the show, check and login code is therefore reloaded from the preference on each
            // resume, before reFreshLoginBox runs.
            mRsaCertGroup.setVisibility(View.GONE);
            mSM2CertGroup.setVisibility(View.VISIBLE);
        }
        else{
            mRsaCertGroup.setVisibility(View.VISIBLE);
            mSM2CertGroup.setVisibility(View.GONE);
        }
        // Must follow the flag update, because the show methods choose which drop-downs to fill
        // from mIsUsedSM2.
        reFreshLoginBox();
	}
	/**
	 * Rebuilds every certificate list from the data source (sortCerts) on each resume and after
	 * external certificates are cached.
	 */
	@Override
	protected void reFreshLoginBox()
	{
		// mCerts is reloaded on every call and passed to sortCerts before either show method reads
		// the mLocal* and mExternal* lists.
		mCerts = mDataSource.getAllCerts();
		sortCerts(mCerts);

		// The type adapter is built only once. Later refreshes keep the user's current source
		// choice, and the first build sets the text to item 0.
		if(mCertTypeListAdapter==null)
		{
			mCertTypeListAdapter = new CertTypeListAdapter();
			mCertTypeSelect.setAdapter(mCertTypeListAdapter);
			// Source changes are handled by the row touch listener in CertTypeListAdapter, so no
			// item click listener is set.
			mCertTypeSelect.setListItemClickListener(null);
			mCertTypeSelect.setText(mCertTypeListAdapter.getItem(0).toString());
		}
		// Example: with text equal to mCertTypes[0] the local lists are shown; any other text
		// shows the external lists.
		if(mCertTypeSelect.getText().equals(mCertTypes[0]))
		{
			showLocalCerts();
		}else{
			showExternalCerts();
		}
	}

	@Override
    protected void onBackKeyDown() {
		// Same reset as the return group click in initVariable: the auth state is cleared and set
		// to NEED_LOGIN_AGAIN.
		mStateManager.clearAuthState();
        mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
	}

	@Override
	public void onDestroy()
	{
		// Closed before super.onDestroy, pairing with the open in onCreate.
		mDataSource.close();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// initVariable must run here, before onResume, since onResume and reFreshLoginBox use the
		// views it assigns.
		View layoutView = inflater.inflate(R.layout.fragment_cert_auth, container, false);
		initVariable(layoutView);
		return layoutView;
	}

	private void initVariable(View layoutView)
	{
		mCertTypeSelect = (VsgDropText) layoutView.findViewById(R.id.cert_type_select);
		mCertTypeSelect.setListItemClickListener(null);
		mRsaCertSelect = (VsgDropText) layoutView.findViewById(R.id.rsa_cert_select);
		mSignCertSelect = (VsgDropText) layoutView.findViewById(R.id.sign_cert_select);
		mEncCertSelect = (VsgDropText) layoutView.findViewById(R.id.enc_cert_select);
		mRsaCertGroup = (RelativeLayout) layoutView.findViewById(R.id.cert_rsa_group);
		mSM2CertGroup = (RelativeLayout) layoutView.findViewById(R.id.cert_sm2_group);
		mButton = (Button) layoutView.findViewById(R.id.login_button);
		mButton.setOnClickListener(new BtnListener());

		mReturn = (RelativeLayout)layoutView.findViewById(R.id.return_group);
		mReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 等于返回键的事件
				mStateManager.clearAuthState();
				mStateManager.setAuthState(AuthStateManager.AuthState.NEED_LOGIN_AGAIN);
			}
		});
	}
	@Override
	public void authFailedCallback(int errorID, String erroStr)
	{

	}
	@Override
	public void authSuccessCallback(AuthStateManager.AuthState authState, String msg) {

	}

	// 显示本地证书列表信息
	private void showLocalCerts(){
		// RSA证书
		if(!mIsUsedSM2){
			// Adapter and listener get the same list, so click positions match rows. Passing true
			// adds the trailing install row.
			mRsaCertSelect.setAdapter(new CertListAdapter(mRsaCertSelect, mLocalRsaCerts,true));
			mRsaCertSelect.setListItemClickListener(new CertListItemClickListener(mRsaCertSelect,mLocalRsaCerts,true));
			if(mLocalRsaCerts.size()>0)
			{
				mRsaCertSelect.setText(mLocalRsaCerts.get(0).getFileName());
				mSelectRsaCert = mLocalRsaCerts.get(0);
			}
			else
			{
				mRsaCertSelect.setText("");
				mSelectRsaCert = null;
			}
		}
		// SM2证书
		else{
			// Signing and encryption drop-downs share mLocalSM2Certs, so both default to the same
			// first certificate.
			mSignCertSelect.setAdapter(new CertListAdapter(mSignCertSelect, mLocalSM2Certs,true));
			mEncCertSelect.setAdapter(new CertListAdapter(mEncCertSelect, mLocalSM2Certs,true));
			mSignCertSelect.setListItemClickListener(new CertListItemClickListener(mSignCertSelect,mLocalSM2Certs,true));
			mEncCertSelect.setListItemClickListener(new CertListItemClickListener(mEncCertSelect,mLocalSM2Certs,true));
			if(mLocalSM2Certs.size()>0)
			{
				mSignCertSelect.setText(mLocalSM2Certs.get(0).getFileName());
				mSelectSignCert = mLocalSM2Certs.get(0);
				mEncCertSelect.setText(mLocalSM2Certs.get(0).getFileName());
				mSelectEncCert = mLocalSM2Certs.get(0);
			}
			else
			{
				mSignCertSelect.setText("");
				mSelectSignCert = null;
				mEncCertSelect.setText("");
				mSelectEncCert = null;
			}
		}
	}

	// 显示外部证书列表信息
	private void  showExternalCerts(){
		// RSA证书
		if(!mIsUsedSM2){
			// External lists get no install row, and the click listener is attached only when the
			// list has entries.
			mRsaCertSelect.setAdapter(new CertListAdapter(mRsaCertSelect, mExternalRsaCerts,false));
			if(mExternalRsaCerts.size()>0)
			{
				mRsaCertSelect.setText(mExternalRsaCerts.get(0).getFileName());
				mSelectRsaCert = mExternalRsaCerts.get(0);
				mRsaCertSelect.setListItemClickListener(new CertListItemClickListener(mRsaCertSelect, mExternalRsaCerts, false));
			}
			else
			{
				mRsaCertSelect.setText("");
				mSelectRsaCert = null;
			}
		}
		// SM2证书
		else{
			// External SM2 certificates come from two separate lists, one for signing and one for
			// encryption, each with its own default.
			mSignCertSelect.setAdapter(new CertListAdapter(mSignCertSelect, mExternalSignCerts,false));
			if(mExternalSignCerts.size()>0)
			{
				mSignCertSelect.setText(mExternalSignCerts.get(0).getFileName());
				mSelectSignCert = mExternalSignCerts.get(0);
				mSignCertSelect.setListItemClickListener(new CertListItemClickListener(mSignCertSelect,mExternalSignCerts,false));
			}
			else
			{
				mSignCertSelect.setText("");
				mSelectSignCert = null;
			}
			mEncCertSelect.setAdapter(new CertListAdapter(mEncCertSelect, mExternalEncCerts,false));
			if(mExternalEncCerts.size()>0)
			{
				mEncCertSelect.setText(mExternalEncCerts.get(0).getFileName());
				mSelectEncCert = mExternalEncCerts.get(0);
				mEncCertSelect.setListItemClickListener(new CertListItemClickListener(mEncCertSelect,mExternalEncCerts,false));
			}
			else
			{
				mEncCertSelect.setText("");
				mSelectEncCert = null;
			}
		}
	}

	/**
	 * Validates the drop-down text, not the mSelect* fields. The show methods set an empty text
	 * when a list is empty, and that case shows a warning toast and returns false.
	 */
	private boolean checkCertParam() {
		// SM2证书参数检查。
		if(mIsUsedSM2){
			if (mSignCertSelect == null || mSignCertSelect.getText().equals(""))
			{
				VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_signcertificate));
				return false;
			}
			if (mEncCertSelect == null || mEncCertSelect.getText().equals(""))
			{
				VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_cryptcertificate));
				return false;

			}
		}
		// RSA证书参数检查。
		else{
			if (mRsaCertSelect == null || mRsaCertSelect.getText().equals(""))
			{
				VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_certificate));
				return false;
			}
		}
		return true;
	}

	/**
	 * Rows for one certificate drop-down. With isCanInstall an extra last row offers installation.
	 * Example: 3 certificates give getCount 4; positions 0 to 2 are certificates, and position 3
	 * is the install row, for which getItem returns an empty string.
	 */
	private class CertListAdapter extends BaseAdapter {
		int selectedPos = -1;
		private VsgDropText mVsgDropText;
		private ArrayList<CertInfo> mCerts;
		private boolean mIsCanInstall;
		public CertListAdapter(VsgDropText vsgDropText, ArrayList<CertInfo> certs,boolean isCanInstall) {
			mVsgDropText = vsgDropText;
			mCerts = certs;
			mIsCanInstall = isCanInstall;
		}

		@Override
		public int getCount() {
			if(mIsCanInstall)
				return mCerts.size()+1;
			else
				return mCerts.size();
		}

		@Override
		public Object getItem(int position) {
			if(!mIsCanInstall)
				return mCerts.get(position);
			else
				return position < mCerts.size() ? mCerts.get(position) : "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            // A row is a certificate unless install is enabled and position equals the list size.
            if(!mIsCanInstall || position != mCerts.size())
            {
                CertInfo certInfo = mCerts.get(position);
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.cert_list_item, null);
                RelativeLayout background = (RelativeLayout) v.findViewById(R.id.background_id);
                TextView name = (TextView) v.findViewById(R.id.cert_name);
                name.setText(certInfo.getFileName());
                TextView subject = (TextView) v.findViewById(R.id.cert_subject);
                subject.setText(certInfo.getSubject());
                //设置选中状态
                selectedPos = -1;
                // A row is highlighted when its file name equals the drop-down's current text, so
                // the highlight follows setText from both the show methods and the click listener.
                if (mVsgDropText != null && mVsgDropText.getText().equals(certInfo.getFileName())) {
                    selectedPos = position;
                }
                if (selectedPos == position) {
                    background.setBackgroundResource(R.drawable.vsg_drop_item_bg_selected);
                    name.setTextColor(Color.parseColor("#163d66"));
                    subject.setTextColor(Color.parseColor("#163d66"));
                } else {
                    background.setBackgroundResource(R.drawable.vsg_drop_item_bg_selector);
                }
                return v;
            }

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.cert_list_installitem, null);
            RelativeLayout background = (RelativeLayout) v.findViewById(R.id.background_id);
            TextView tv = (TextView) v.findViewById(R.id.cert_name);
            tv.setText(R.string.install_cert);
            return v;

		}
	}
	/**
	 * Rows come from mCertTypes. mSelectedPos starts at 0 to match the item 0 text set when
	 * reFreshLoginBox first builds this adapter.
	 */
	private class CertTypeListAdapter extends BaseAdapter {
		int mSelectedPos = 0;
		@Override
		public int getCount() {
			return mCertTypes.length;
		}

		@Override
		public Object getItem(int position) {
			return mCertTypes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = LayoutInflater.from(getContext()).inflate(R.layout.vsg_drop_text_common_item, parent, false);
			LinearLayout background = (LinearLayout) v.findViewById(R.id.background_id);

			TextView textView = (TextView) v.findViewById(R.id.item_text);
			textView.setText(mCertTypes[position]);
			if (mSelectedPos == position) {
				background.setBackgroundResource(R.drawable.vsg_drop_item_bg_selected);
				textView.setTextColor(Color.parseColor("#163d66"));
			} else {
				background.setBackgroundResource(R.drawable.vsg_drop_item_bg_selector);
			}
			// Touching the row already selected does nothing. Otherwise position 0 shows local
			// lists and position 1 external lists; other positions only change the text. Returning
			// false leaves the touch event unconsumed.
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mSelectedPos != position) {
						mSelectedPos = position;
						mCertTypeSelect.setText(mCertTypes[position]);
						switch (position)
						{
						case 0:
							showLocalCerts();
							break;
						case 1:
							showExternalCerts();
							break;
						}
						//刷新视图
						CertTypeListAdapter.this.notifyDataSetChanged();
					}
					return false;
				}
			});
			return v;
		}
	}
	/**
	 * Handles picks in one certificate drop-down. It uses the same list and install flag as that
	 * drop-down's adapter, so positions line up with rows.
	 */
	private class CertListItemClickListener implements AdapterView.OnItemClickListener {

		private VsgDropText mVsgDropText;
		private ArrayList<CertInfo> mCertList;
		private boolean mIsCanInstall;
		public CertListItemClickListener(VsgDropText vsgDropText,ArrayList<CertInfo> certList,boolean isCanInstall) {
			mVsgDropText = vsgDropText;
			mCertList = certList;
			mIsCanInstall = isCanInstall;
		}

		// Click后处理
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			// Example: with 2 certificates and install enabled, position 2 is the install row and
			// never reaches mCertList.get.
			if(mIsCanInstall && position == mCertList.size()) {

				// The installer activity starts only from the permission-accepted callback, which
				// is registered before checkExternalStoragePermission is called.
				RequestExternalStoragePermissionHelper requestPermissionHelper = new RequestExternalStoragePermissionHelper(getActivity());
				requestPermissionHelper.setRequestExternalStoragePermissionCallBack(new RequestExternalStoragePermissionHelper.RequestExternalStoragePermissionCallBack() {

					@Override
					public void onRequestExternalStoragePermissionAccept() {
						Intent intent = new Intent(getActivity(), CertInstallerMain.class);
						startActivity(intent);
					}
				});
				requestPermissionHelper.checkExternalStoragePermission();

				mVsgDropText.dismissPopWindow();
				return;
			}

			CertInfo info = mCertList.get(position);
			String fileName = info.getFileName();
			mVsgDropText.setText(fileName);
			// The drop-down's view id decides which mSelect* field receives the clicked
			// certificate.
			switch (mVsgDropText.getId())
			{
			case R.id.enc_cert_select:
				// For an EXTERNAL_SM2_ENC pick, the signing drop-down is set to the first external
				// signing certificate that isExternalCertPair accepts, called with the signing
				// name first. Local certificates are not paired.
				mSelectEncCert = info;
				// 本地证书不做匹配
				if(info.getCertType() == CertInfo.CertType.EXTERNAL_SM2_ENC){
					// 匹配对应的签名证书
					for(int i=0;i<mExternalSignCerts.size();i++)
					{
						CertInfo infoPair = mExternalSignCerts.get(i);
						String fileNamePair = infoPair.getFileName();
						if(PublicFun.isExternalCertPair(fileNamePair,fileName))
						{
							// 自动选中对应的签名证书
							mSignCertSelect.setText(fileNamePair);
							mSelectSignCert = infoPair;
							break;
						}
					}
				}
         		break;
			case R.id.sign_cert_select:
				// Mirror of the encryption case: an EXTERNAL_SM2_SIGN pick sets the encryption
				// drop-down to the first matching external encryption certificate, again passing
				// the signing name first.
				mSelectSignCert = info;
				// 本地证书不做匹配
				if(info.getCertType() == CertInfo.CertType.EXTERNAL_SM2_SIGN){
					// 匹配对应的加密证书
					for(int i=0;i<mExternalEncCerts.size();i++)
					{
						CertInfo infoPair = mExternalEncCerts.get(i);
						String fileNamePair = infoPair.getFileName();
						if(PublicFun.isExternalCertPair(fileName,fileNamePair))
						{
							// 自动选中对应的加密证书
							mEncCertSelect.setText(fileNamePair);
							mSelectEncCert = infoPair;
							break;
						}
					}
				}
				break;
			case R.id.rsa_cert_select:
				mSelectRsaCert = info;
				break;
			}

			// The popup is closed after every certificate pick; the install row closes it on its
			// own early-return path.
			mVsgDropText.dismissPopWindow();
		}
	}

	private class BtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			//判断是否可以登录
			if (!checkCertParam())
				return;

			// The signing certificate's type picks the path. LOCAL_SM2 passes both file names and
			// stored passwords to AuthFunction.certificateAuth. Any other type goes to
			// checkUseKeyBeforeStartAuth with the key type looked up by the signing file name.
			if(mIsUsedSM2){
				if(mSelectSignCert.getCertType() == CertInfo.CertType.LOCAL_SM2)
					AuthFunction.certificateAuth(mSelectSignCert.getFileName(), mSelectSignCert.getPassword(),
							mSelectEncCert.getFileName(), mSelectEncCert.getPassword(), false);
				else{
					checkUseKeyBeforeStartAuth(ExternalKeyManager.getInstance().externalKeyGetTypeByName(mSelectSignCert.getFileName()),
							mSelectSignCert.getFileName(), false);
				}
			}
			else{
				// LOCAL_RSA uses the file name and stored password. The two external RSA types go
				// to checkUseKeyBeforeStartAuth, with the last argument true only for
				// EXTERNAL_RSA_SIGN; any other type starts nothing.
				if(mSelectRsaCert.getCertType() == CertInfo.CertType.LOCAL_RSA)
					AuthFunction.certificateAuth(mSelectRsaCert.getFileName(), mSelectRsaCert.getPassword(), false);
				else if (mSelectRsaCert.getCertType() == CertInfo.CertType.EXTERNAL_RSA_SIGN
						|| mSelectRsaCert.getCertType() == CertInfo.CertType.EXTERNAL_RSA_ENC) {
					checkUseKeyBeforeStartAuth(
							ExternalKeyManager.getInstance().externalKeyGetTypeByName(mSelectRsaCert.getFileName()),
							mSelectRsaCert.getFileName(),
							mSelectRsaCert.getCertType() == CertInfo.CertType.EXTERNAL_RSA_SIGN);
				}

			}

		}
	}
}
