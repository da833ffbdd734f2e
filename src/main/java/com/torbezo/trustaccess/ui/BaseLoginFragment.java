/*
 * A first-step login fragment. onCreate opens a VsgDataSource that stays open until onDestroy,
 * loads the saved users of the current gateway, and picks the password or certificate tab from the
 * auth state or from the gateway's stored choice. onCreateView wires the two tabs, which
 * showAuthView toggles, and one login button that dispatches on mAuthType. Each login first
 * records the choice in the data source and then hands off to AuthFunction or to the inherited
 * external-key check. Results come back through the listener callbacks, where a failure drops the
 * pending user kept on LoginActivity.
 */
package com.torbezo.trustaccess.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.certinstaller.CertInstallerMain;
import com.torbezo.trustaccess.data.TrustaccessProfile;
import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.data.VsgDataSource.AuthType;
import com.torbezo.trustaccess.data.VsgDataSource.CertUseInfo;
import com.torbezo.trustaccess.data.VsgDataSource.UserInfo;
import com.torbezo.trustaccess.logic.ExternalKeyManager;
import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.sdks.data.profile.UserProfile;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.tools.CertInfo;
import com.torbezo.trustaccess.tools.CertInfo.CertType;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.authview.AuthViewBean;
import com.torbezo.trustaccess.ui.externalstoragepermission.RequestExternalStoragePermissionHelper;
import com.torbezo.trustaccess.ui.vsgcustom.BaseLoginUserNameDropEditText;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDropText;
import com.torbezo.trustaccess.ui.vsgcustom.VsgWarningToast;

import java.util.ArrayList;

/**
 * First login screen for the connected gateway: user name and password (with the users saved for
 * this gateway, remember password and automatic login) or a certificate, local or on the external
 * key (whose PIN is asked for), starting with the way the gateway was last logged in to. What it
 * logs in with is stored the way AutoConnectActivity reads it back.
 */
public class BaseLoginFragment extends ExternalKeyAuthFragment {

	/**
	 * Opened in onCreate and closed in onDestroy; every read and write here assumes it is open
	 * between the two.
	 */
	private VsgDataSource mDataSource;
	private String mGateway;
	/**
	 * Decides which tab is shown and which login the button runs; set in onCreate, then by each
	 * tab click.
	 */
	private AuthType mAuthType;
	/**
	 * Pairs of auth type and view group, which showAuthView shows one at a time.
	 */
	private final ArrayList<AuthViewBean> mAuthViews = new ArrayList<>();
	private TextView mPasswordTab;
	private TextView mCertTab;

	private BaseLoginUserNameDropEditText mUserNameEdit;
	private EditText mPasswordEdit;
	private CheckBox mRememberPassword;
	private CheckBox mAutoLogin;
	/**
	 * Saved users of mGateway, newest first; the user list adapter shows this same list and
	 * removes from it, so list indices match row positions.
	 */
	private ArrayList<UserInfo> mUserInfos;

	/**
	 * Local and then external certificates offered in the signing box; rebuilt on each resume, and
	 * findCert searches only this list.
	 */
	private ArrayList<CertInfo> mCerts;
	private VsgDropText mCertSelect;
	private VsgDropText mEncCertSelect;
	private View mEncCertGroup;
	private CheckBox mCertAutoLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsFirstLogin = true;
		mDataSource = new VsgDataSource(getActivity());
		mDataSource.open();
		mGateway = TrustaccessProfile.getInstance().getGatewayAddr();
		mUserInfos = mDataSource.getUserInfoByDescendingTime(mGateway);
		// The state names the way to log in; a plain "log in again" takes the gateway's stored one.
		AuthStateManager.AuthState state = mStateManager.getAuthState();
		if (state == AuthStateManager.AuthState.NEED_BASE_PASSWORD_AUTH) {
			mAuthType = AuthType.PASSWORD_AUTH;
		} else if (state == AuthStateManager.AuthState.NEED_BASE_CERT_AUTH) {
			mAuthType = AuthType.CERT_AUTH;
		} else {
			// Any stored value other than password falls back to the certificate tab.
			mAuthType = mDataSource.getGatewayUsedAuthType(mGateway) == AuthType.PASSWORD_AUTH ? AuthType.PASSWORD_AUTH : AuthType.CERT_AUTH;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_base_login, container, false);
		((TextView) view.findViewById(R.id.base_login_gateway)).setText(mGateway);
		view.findViewById(R.id.base_login_switch_server).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchServer();
			}
		});

		mAuthViews.add(authView(AuthType.PASSWORD_AUTH, view.findViewById(R.id.base_login_password_group)));
		mAuthViews.add(authView(AuthType.CERT_AUTH, view.findViewById(R.id.base_login_cert_group)));
		mPasswordTab = view.findViewById(R.id.base_login_tab_password);
		mCertTab = view.findViewById(R.id.base_login_tab_cert);
		mPasswordTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAuthView(AuthType.PASSWORD_AUTH);
			}
		});
		mCertTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAuthView(AuthType.CERT_AUTH);
			}
		});

		initPasswordView(view);
		initCertView(view);
		view.findViewById(R.id.base_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAuthType == AuthType.PASSWORD_AUTH) {
					passwordLogin();
				} else {
					certLogin();
				}
			}
		});
		// Called last, once both groups and both tabs exist, so it can set visibility and tab
		// colours for the choice made in onCreate.
		showAuthView(mAuthType);
		return view;
	}

	private AuthViewBean authView(AuthType type, View view) {
		AuthViewBean bean = new AuthViewBean();
		bean.setAuthType(type);
		bean.setAuthView(view);
		return bean;
	}

	private void showAuthView(AuthType type) {
		mAuthType = type;
		for (AuthViewBean bean : mAuthViews) {
			bean.getAuthView().setVisibility(bean.getAuthType() == type ? View.VISIBLE : View.GONE);
		}
		mPasswordTab.setTextColor(type == AuthType.PASSWORD_AUTH ? Color.parseColor("#163d66") : Color.GRAY);
		mCertTab.setTextColor(type == AuthType.CERT_AUTH ? Color.parseColor("#163d66") : Color.GRAY);
	}

	private void initPasswordView(View view) {
		mUserNameEdit = view.findViewById(R.id.base_login_username);
		mUserNameEdit.setHint(getString(R.string.base_login_username_hint));
		mUserNameEdit.setAdapter(new UserListAdapter());
		mUserNameEdit.setListItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes mUserInfos directly; this holds because the adapter lists
				// that list in order.
				showUser(mUserInfos.get(position));
				// a second click on the drop area closes the list
				mUserNameEdit.findViewById(R.id.drop_click).performClick();
			}
		});
		mPasswordEdit = view.findViewById(R.id.base_login_password);
		mRememberPassword = view.findViewById(R.id.base_login_remember_password);
		mAutoLogin = view.findViewById(R.id.base_login_auto_login);
		// Automatic login needs the stored password, so the two boxes go together.
		mAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mRememberPassword.setChecked(true);
				}
			}
		});
		// Each listener sets the other box only in the direction that keeps the pair consistent,
		// so the two callbacks cannot bounce back and forth.
		mRememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					mAutoLogin.setChecked(false);
				}
			}
		});
		// Prefills the most recent user; with none saved the fields stay empty.
		if (mUserInfos.size() != 0) {
			showUser(mUserInfos.get(0));
		}

		TextView forget = view.findViewById(R.id.base_login_forget_password);
		// The link is offered only where the gateway allows resetting the password by SMS.
		forget.setVisibility(VpnProfile.getVpnProfile().getGlobalconfig().isUsePwdResetBySms() ? View.VISIBLE : View.GONE);
		forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LoginActivity) getActivity()).goToPwdForgetActivity();
			}
		});
	}

	private void showUser(UserInfo user) {
		mUserNameEdit.setText(user.getUsername());
		// For a user saved without remember password, the field is left empty whatever password is
		// stored.
		mPasswordEdit.setText(user.isRemeberPassword() ? user.getPassword() : "");
		mRememberPassword.setChecked(user.isRemeberPassword());
		mAutoLogin.setChecked(user.isAutomaticLogin());
	}

	private void initCertView(View view) {
		mCertSelect = view.findViewById(R.id.base_login_cert_select);
		mEncCertSelect = view.findViewById(R.id.base_login_enc_cert_select);
		mEncCertGroup = view.findViewById(R.id.base_login_enc_cert_group);
		mCertAutoLogin = view.findViewById(R.id.base_login_cert_auto_login);
		// No extra item handler is set, so picking relies on the drop box copying the name into
		// its text, which certLogin reads back.
		mCertSelect.setListItemClickListener(null);
		mEncCertSelect.setListItemClickListener(null);
		view.findViewById(R.id.base_login_install_cert).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Installing a certificate needs external storage permission; CertInstallerMain is
				// started only from the accept callback.
				RequestExternalStoragePermissionHelper helper = new RequestExternalStoragePermissionHelper(getActivity());
				helper.setRequestExternalStoragePermissionCallBack(new RequestExternalStoragePermissionHelper.RequestExternalStoragePermissionCallBack() {
					@Override
					public void onRequestExternalStoragePermissionAccept() {
						startActivity(new Intent(getActivity(), CertInstallerMain.class));
					}
				});
				helper.checkExternalStoragePermission();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView in the lifecycle, so the certificate views it fills already
		// exist.
		reFreshLoginBox();
	}

	/**
	 * The local certificates of the algorithm in use (SM2 takes a signing and an encryption one),
	 * then the external key's as CertAuthFragment lists them (its SM2 signing certificate brings
	 * its encryption partner), re-read on every resume so that one just installed is offered.
	 */
	@Override
	protected void reFreshLoginBox() {
		mIsUsedSM2 = PreferenceKeyConfig.IsGuoMiStandard(TrustAccessApp.getContext());
		CertType type = mIsUsedSM2 ? CertType.LOCAL_SM2 : CertType.LOCAL_RSA;
		sortCerts(mDataSource.getAllCerts());
		// Copying into a new list leaves the inherited local list unchanged when the external
		// certificates are appended.
		mCerts = new ArrayList<>(mIsUsedSM2 ? mLocalSM2Certs : mLocalRsaCerts);
		mCerts.addAll(mIsUsedSM2 ? mExternalSignCerts : mExternalRsaCerts);
		mCertSelect.setAdapter(new CertNameAdapter(mCerts));
		// The encryption box offers local SM2 certificates only, and it is hidden when RSA is in
		// use.
		mEncCertSelect.setAdapter(new CertNameAdapter(mLocalSM2Certs));
		mEncCertGroup.setVisibility(mIsUsedSM2 ? View.VISIBLE : View.GONE);
		CertUseInfo used = mDataSource.getCertUseInfo();
		String first = mCerts.size() != 0 ? mCerts.get(0).getFileName() : "";
		// The stored choice is reused only if it was made with this algorithm's local type; a
		// stored LOCAL_RSA choice while SM2 is on, or a stored external-key choice, falls back to
		// the first offered certificate.
		if (used.mUseType == type) {
			mCertSelect.setText(used.mCertName1);
			mEncCertSelect.setText(mIsUsedSM2 ? used.mCertName2 : "");
		} else {
			mCertSelect.setText(first);
			// With no certificates both boxes get the empty string, which certLogin then rejects
			// through findCert.
			mEncCertSelect.setText(mIsUsedSM2 ? first : "");
		}
		mCertAutoLogin.setChecked(used.mIsAutoLogin);
	}

	/**
	 * Matches by file name within mCerts only: a name not offered under the current algorithm, or
	 * an empty box, gives null, and the first of duplicate names wins.
	 */
	private CertInfo findCert(String name) {
		for (CertInfo info : mCerts) {
			if (info.getFileName() != null && info.getFileName().equals(name)) {
				return info;
			}
		}
		return null;
	}

	private void passwordLogin() {
		// The user name is taken as typed, while the password is trimmed below, so a password of
		// only spaces counts as empty.
		String username = mUserNameEdit.getText();
		if (username.isEmpty()) {
			VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_username));
			return;
		}
		String password = mPasswordEdit.getText().toString().trim();
		if (password.isEmpty()) {
			VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_password));
			return;
		}
		((LoginActivity) getActivity()).mTypedUser = mDataSource.new UserInfo(mGateway, username, password,
				mRememberPassword.isChecked(), mAutoLogin.isChecked());
		// The typed user is kept on LoginActivity until authFailedCallback clears it, but the
		// gateway's auth type is stored at once, even if the login then fails.
		mDataSource.refreshGatewayUsedAuthType(mGateway, AuthType.PASSWORD_AUTH);
		UserProfile.getUserProfile().setPassword(password);
		// The same trimmed password goes to UserProfile and to the auth call.
		AuthFunction.usernamepwdAuth(username, password, true);
	}

	private void certLogin() {
		// The selected name must be one of the offered certificates; under SM2 the toast names the
		// signing certificate.
		CertInfo cert = findCert(mCertSelect.getText());
		if (cert == null) {
			VsgWarningToast.showImageToast(getActivity(), getString(mIsUsedSM2 ?
					R.string.alert_text_no_input_signcertificate : R.string.alert_text_no_input_certificate));
			return;
		}
		// Anything other than local RSA or local SM2 counts as an external-key certificate.
		boolean external = cert.getCertType() != CertType.LOCAL_RSA && cert.getCertType() != CertType.LOCAL_SM2;
		CertInfo encCert = null;
		// Only a local signing certificate under SM2 needs the second box.
		if (mIsUsedSM2 && !external) {
			encCert = findCert(mEncCertSelect.getText());
			if (encCert == null) {
				VsgWarningToast.showImageToast(getActivity(), getString(R.string.alert_text_no_input_cryptcertificate));
				return;
			}
		}
		// The choice is saved before the auth starts, with null as the encryption name when there
		// is none, so even a failed login changes what the next refresh preselects.
		mDataSource.updateCertUseTable(cert.getCertType(), cert.getFileName(),
				encCert == null ? null : encCert.getFileName(), mCertAutoLogin.isChecked());
		mDataSource.refreshGatewayUsedAuthType(mGateway, AuthType.CERT_AUTH);
		if (external) {
			// External keys go through the inherited key check, which is given the key type found
			// by the certificate's name and whether it is an RSA signing certificate.
			checkUseKeyBeforeStartAuth(ExternalKeyManager.getInstance().externalKeyGetTypeByName(cert.getFileName()),
					cert.getFileName(), cert.getCertType() == CertType.EXTERNAL_RSA_SIGN);
		} else if (encCert == null) {
			// Reached only with SM2 off, so a single certificate and its stored password are
			// enough.
			AuthFunction.certificateAuth(cert.getFileName(), cert.getPassword(), true);
		} else {
			// Local SM2: the signing and then the encryption certificate, each with its stored
			// password.
			AuthFunction.certificateAuth(cert.getFileName(), cert.getPassword(),
					encCert.getFileName(), encCert.getPassword(), true);
		}
	}

	private void switchServer() {
		// Leaving this screen happens only as a state change; the back key takes the same path.
		mStateManager.clearAuthState();
		mStateManager.setAuthState(AuthStateManager.AuthState.NEED_SWITCH_SERVER);
	}

	@Override
	protected void onBackKeyDown() {
		switchServer();
	}

	@Override
	public void authSuccessCallback(AuthStateManager.AuthState state, String msg) {
		// A gateway that wants a captcha is answered on the password page, which has one.
		if (state == AuthStateManager.AuthState.NEED_GET_VERIFICATION_CODE_STATE) {
			// Any other success state is left alone here; this fragment only redirects the captcha
			// check.
			mStateManager.setAuthState(AuthStateManager.AuthState.NEED_PASSWORD_AUTH);
		}
	}

	/**
	 * Runs for any failure reported while this fragment is registered, not only for a login sent
	 * from here, and needs the fragment to be attached to a LoginActivity.
	 */
	@Override
	public void authFailedCallback(int errorCode, String msg) {
		// The login sent from this page was refused: it is not saved.
		((LoginActivity) getActivity()).mTypedUser = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closed last; nothing in this fragment may touch mDataSource after this point.
		mDataSource.close();
	}

	/**
	 * The users saved for this gateway, newest first; the cross removes one after asking.
	 */
	private class UserListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mUserInfos.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are the user names, which getView reads back for display and for deletion.
			return mUserInfos.get(position).getUsername();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.vsg_drop_text_item, parent, false);
			// Captured as final so that the delete dialog removes the user shown in this row.
			final String username = (String) getItem(position);
			((TextView) view.findViewById(R.id.item_text)).setText(username);
			view.findViewById(R.id.background_id).setBackgroundResource(R.drawable.vsg_drop_item_bg_selector);
			view.findViewById(R.id.item_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final VsgDialog dialog = new VsgDialog(getActivity(), VsgDialog.DialogType.INQUIRY);
					dialog.setDialgText(String.format(getString(R.string.base_login_delete_user_alert), username));
					dialog.setOkClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removes the user from the database and from the in-memory list at
							// the row's captured position; notifyDataSetChanged then rebuilds the
							// rows with new positions.
							mDataSource.deleteUserInfo(mGateway, username);
							mUserInfos.remove(position);
							// The fields are cleared only when the deleted user is the one
							// currently typed in.
							if (mUserNameEdit.getText().equals(username)) {
								mUserNameEdit.setText("");
								mPasswordEdit.setText("");
							}
							notifyDataSetChanged();
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
			return view;
		}
	}

	/**
	 * File names of the offered certificates; the drop box copies the chosen one into its text.
	 */
	private class CertNameAdapter extends BaseAdapter {
		private final ArrayList<CertInfo> mList;

		CertNameAdapter(ArrayList<CertInfo> list) {
			// Keeps the list passed in rather than a copy, so it shows what reFreshLoginBox built
			// for that box.
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position).getFileName();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.vsg_drop_text_common_item, parent, false);
			((TextView) view.findViewById(R.id.item_text)).setText((String) getItem(position));
			view.findViewById(R.id.background_id).setBackgroundResource(R.drawable.vsg_drop_item_bg_selector);
			return view;
		}
	}
}
