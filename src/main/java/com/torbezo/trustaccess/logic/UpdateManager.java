/*
 * Checks a server-published version code against the installed app and, if the user agrees,
 * downloads the newer APK and hands it to the system installer. Requests go out through
 * AuthFunction, and results come back as AuthStateManager callbacks. Those callbacks read the
 * payload from VSGService and post messages to two Handlers, one for the version check and one for
 * the download, so dialogs are shown on the thread that built this object. The instance listens
 * for auth events from construction onward. It unregisters when a flow ends: on failure, no
 * update, a declined offer or a finished download. It registers again only after storage
 * permission is granted. One progress dialog field is shared by both phases.
 */
package com.torbezo.trustaccess.logic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.ui.AuthFunction;
import com.torbezo.trustaccess.ui.externalstoragepermission.RequestExternalStoragePermissionHelper;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialog;
import com.torbezo.trustaccess.ui.vsgcustom.VsgDialogWaitingBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpdateManager implements AuthStateManager.AuthStateListener {

	private static final String TAG = "UpdateManager";
	/**
	 * Static, so installApk runs one at a time across every UpdateManager instance.
	 */
	private static final Object mLock = new Object();

	private Context mContext;

	/**
	 * Shared by the check and download phases; createProgressDialog builds one only while this is
	 * null.
	 */
	private VsgDialogWaitingBar UpdateProgressDialog = null;

	/**
	 * The four update fields are filled by getVersionInfoSuccessHandler from VSGService;
	 * mNewApkName also names the file written into the download directory.
	 */
	private String mNewVersionCode = null;
	private String mNewVersionName = null;
	private String mNewApkName = null;
	private String mNewApkPackageName = null;

	private Boolean mCancelUpdate = false;

	/**
	 * Set in downloadAndInstall; until then resolveApkFile returns null, so no file can be written
	 * or installed.
	 */
	private String mDownloadPath = null;

	public interface UpdateReturn {
		public void updateReturn();
	}

	/**
	 * Set only by checkUpdateInBackground; told when a flow ends without reaching the installer.
	 */
	private UpdateReturn mCallback = null;

	private final String APKINSTALL_PROVIDER = "com.torbezo.trustaccess.fileProvider";

	/**
	 * 检查更新
	 * 
	 */
	private static final int MSG_BEGIN = 0;
	private static final int MSG_FAILED = -1;
	private static final int MSG_NEED_UPDATE = 1;
	private static final int MSG_NO_NEED_UPDATE = 2;

	private static final int MSG_DOWNLOAD_FINISH = 4;

	private AuthStateManager mAuthStateManager = null;

	/**
	 * A Handler built with no Looper binds to the constructing thread, so callback-thread results
	 * are turned into UI work there.
	 */
	private final Handler mCheckUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// 手动升级取消
			if (mCancelUpdate)
				return;

			switch (msg.what) {

			// 进度条
			case MSG_BEGIN:
				if (UpdateProgressDialog != null)
					UpdateProgressDialog.show();
				break;


			// The notice is shown only when a progress dialog exists, that is after checkUpdate; a
			// background check reports failure just through mCallback.
			case MSG_FAILED: {
				if (UpdateProgressDialog != null) {
					UpdateProgressDialog.dismiss();
					showNoticeDialog(R.string.software_update_title,R.string.get_software_version_info_failed);
				}

				if (mCallback != null)
					mCallback.updateReturn();

				unRegisterAuthListener();

			}
				break;

			case MSG_NO_NEED_UPDATE: {
				if (UpdateProgressDialog != null) {
					UpdateProgressDialog.dismiss();
					showNoticeDialog(R.string.software_update_title, R.string.now_verion_is_new);
				}

				if (mCallback != null)
					mCallback.updateReturn();

				unRegisterAuthListener();
			}
				break;

			case MSG_NEED_UPDATE: {
				if (UpdateProgressDialog != null)
					UpdateProgressDialog.dismiss();
				
				// Nulling lets downloadAndInstall build a fresh dialog with the download title
				// instead of reusing this one.
				UpdateProgressDialog = null;

				showUpdateDialog();
			}
				break;

			}
		}
	};

	/**
	 * Foreground check: the progress dialog exists, so failure and no-update results show a
	 * notice.
	 */
	public void checkUpdate() {
		mCancelUpdate = false;
		createProgressDialog(R.string.get_version_progress_dialog_title);
		getVersionInfo();
	}

	/**
	 * No progress dialog is made here, so only a found update is shown to the user.
	 */
	public void checkUpdateInBackground(UpdateReturn back) {
		mCallback = back;

		getVersionInfo();
	}

	// 获取版本信息
	private void getVersionInfo() {
		AuthFunction.getUpdateVersionXml();
	}

	/**
	 * Any missing field, an unknown local version or an unparsable server code sends MSG_FAILED,
	 * ending the check.
	 */
	private void getVersionInfoSuccessHandler() {
		int iVersionCode = -1;
		mNewVersionCode = VSGService.getInstance().getSoftwareUpdateVersionCode();
		if (null == mNewVersionCode) {
			mCheckUpdateHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}

		mNewVersionName = VSGService.getInstance().getSoftwareUpdateVersionName();
		if (null == mNewVersionName) {
			mCheckUpdateHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}


		mNewApkPackageName = VSGService.getInstance().getSoftwareUpdatePackageName();
		if (null == mNewApkPackageName) {
			mCheckUpdateHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}

		mNewApkName = VSGService.getInstance().getSoftwareUpdateFileName();
		if (null == mNewApkName) {
			mCheckUpdateHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}
		
		int iLocalVer = getLocalVersionCode();
		if (-1 == iLocalVer) {
			mCheckUpdateHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}

		// For example, server code "105" against local 104 gives MSG_NEED_UPDATE, while "105a"
		// throws and gives MSG_FAILED.
		try
		{
			iVersionCode = Integer.parseInt(mNewVersionCode);
		}
		catch(NumberFormatException e){
			Log.e(TAG,"Verioncode format is error! Get the new verioncode is:"+mNewVersionCode);
			e.printStackTrace();
			mCheckUpdateHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}
		//判断包名相不相同，不相同说明升级包属于其它应用，忽略
		if(!mNewApkPackageName.equals(mContext.getPackageName()))
		{
			Log.i(TAG,"Package name is not appropriate!New package name is "+ mNewApkPackageName);
			mCheckUpdateHandler.sendEmptyMessage(MSG_NO_NEED_UPDATE);
			return;
		}
		//比较版本号
		if(iVersionCode >  iLocalVer){
			mCheckUpdateHandler.sendEmptyMessage(MSG_NEED_UPDATE);
		}
		else{
			// Equal or older server codes land here, for example 104 against a local 104.
			mCheckUpdateHandler.sendEmptyMessage(MSG_NO_NEED_UPDATE);
		}
	}

	// 显示进度条
	private void createProgressDialog(int id) {
		// If a dialog already exists, the title given here is not applied.
		if (UpdateProgressDialog == null) {
			// 显示全屏的等待对话框
			UpdateProgressDialog = new VsgDialogWaitingBar(mContext, true);
			UpdateProgressDialog.setText(mContext.getString(id));
			UpdateProgressDialog.setCancelable(false);
			UpdateProgressDialog.show();
		}
	}

	
	// 获取现在版本号
	private int getLocalVersionCode() {
		// Stays -1 when the package lookup fails, which the caller treats as a failed check.
		int verCode = -1;
		try {
			verCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "get local verioncode failed!");
			e.printStackTrace();
		}
		return verCode;
	}

	// 提示对话框，升级结果，升级信息等
	private void showNoticeDialog(int idTitle, int idTxt) {
		// Notice with a single OK button that only dismisses it; no flow continues from here.
		final VsgDialog dialog = new VsgDialog(mContext,VsgDialog.DialogType.INQUIRY);
		dialog.setDialogTitle(mContext.getApplicationContext().getString(idTitle));
		dialog.setDialgText(mContext.getApplicationContext().getString(idTxt));
		dialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// 显示更新提示
	private void showUpdateDialog() {
		final VsgDialog dialog = new VsgDialog(mContext,VsgDialog.DialogType.INQUIRY);
		dialog.setDialgText(mContext.getApplicationContext().getString(R.string.find_new_version) + mNewVersionName
				+ mContext.getApplicationContext().getString(R.string.do_you_want_to_update));
		dialog.setOkButtonText(mContext.getApplicationContext().getString(R.string.button_update));
		dialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// a refused permission ends here: listen again only once it is granted
				unRegisterAuthListener();
				// 申请存储空间读写权限并启动升级
				RequestExternalStoragePermissionHelper requestExternalStoragePermissionhelper =
						new RequestExternalStoragePermissionHelper(mContext);
				requestExternalStoragePermissionhelper.setRequestExternalStoragePermissionCallBack(
						new RequestExternalStoragePermissionHelper.RequestExternalStoragePermissionCallBack() {
							@Override
							public void onRequestExternalStoragePermissionAccept() {
								mAuthStateManager.registerListener(UpdateManager.this);
								downloadAndInstall();
							}
						});
				// The callback above fires only on acceptance, so a refusal leaves the listener
				// unregistered and nothing downloads.
				requestExternalStoragePermissionhelper.checkExternalStoragePermissionForApkInstall();
			}
		});
		dialog.setCancelButtonText(mContext.getApplicationContext().getString(R.string.button_update_later));
		dialog.setCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				if (mCallback != null) {
					mCallback.updateReturn();
				}

				unRegisterAuthListener();
			}
		});
		dialog.show();

	}

	// 开启下载安装
	private void downloadAndInstall() {
		createProgressDialog(R.string.download_progress_dialog_title);
		//判断SD卡是否可读写
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Log.e(TAG,"The download directory cann't be readed or writed!:"+Environment.getExternalStorageState());
			mDownloadHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}

		// Both the write and the install resolve the APK inside this directory.
		mDownloadPath = Environment.getExternalStorageDirectory() + "/download";
		File file = new File(mDownloadPath);
		if(!file.exists())
			file.mkdir();

		// The APK bytes arrive later through the UPDATE_GETAPK_SUCCESS callback.
		AuthFunction.getUpdateApkStream();
	}

	private final Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 进度条
			case MSG_BEGIN:
				if (UpdateProgressDialog != null) {
					UpdateProgressDialog.show();
				}
				break;

			// Unlike the check handler, this shows the failure notice even when no progress dialog
			// exists.
			case MSG_FAILED:
				if (UpdateProgressDialog != null) {
					UpdateProgressDialog.dismiss();
				}

				showNoticeDialog(R.string.software_download_title, R.string.software_download_failed);

				if (mCallback != null)
					mCallback.updateReturn();

				unRegisterAuthListener();

				break;

			case MSG_DOWNLOAD_FINISH:
				if (UpdateProgressDialog != null) {
					UpdateProgressDialog.dismiss();
				}

				// The flow is over once the file is on disk, so auth events are no longer needed.
				unRegisterAuthListener();
				installApk();
				break;
			}
		}
	};

	/**
	 * Writes the whole downloaded buffer to the resolved APK file in one call.
	 */
	private void getApkSuccessHandler() {
		byte[] buffer = VSGService.getInstance().getSoftwareUpdateApkStream();
		if (null == buffer) {
			mDownloadHandler.sendEmptyMessage(MSG_FAILED);
			Log.e(TAG, "Apk file stream is null");
			return;
		}

		// Null when the name would leave the download directory, so nothing is written outside it.
		File outFile = resolveApkFile();
		if (null == outFile) {
			Log.e(TAG, "Apk file name is not valid: " + mNewApkName);
			mDownloadHandler.sendEmptyMessage(MSG_FAILED);
			return;
		}
		// Try-with-resources closes the stream on both the success and the error paths.
		try (FileOutputStream fos = new FileOutputStream(outFile)) {
			fos.write(buffer);
			mDownloadHandler.sendEmptyMessage(MSG_DOWNLOAD_FINISH);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Apk file cann't be opened for writting: " + outFile.toString());
			e.printStackTrace();
			mDownloadHandler.sendEmptyMessage(MSG_FAILED);
		} catch (IOException e) {
			Log.e(TAG, "Write apk file failed!");
			e.printStackTrace();
			mDownloadHandler.sendEmptyMessage(MSG_FAILED);
		}
	}

	// 安装应用
	private void installApk() {
		synchronized (mLock) {
			// Resolved again with the same rule as the write; a missing file ends quietly with no
			// dialog.
			File apkFile = resolveApkFile();
			if (apkFile == null || !apkFile.exists()) {
				return;
			}

			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			// Needed because mContext may be a non-Activity context.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri apkUri;
			// From Android N, the APK is exposed as a content URI through the FileProvider
			// authority, and the installer gets temporary read access to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				apkUri = FileProvider.getUriForFile(
						TrustAccessApp.getContext(),
						APKINSTALL_PROVIDER,
						new File(apkFile.toString()));

				installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				// Older releases accept a plain file URI.
				apkUri = Uri.parse("file://" + apkFile.toString());
			}

			installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");


			mContext.startActivity(installIntent);
		}
	}


	/**
	 * Construct.
	 * @param context app context
	 */
	public UpdateManager(Context context ) {
		mContext = context;

		//监测鉴权状态
		mAuthStateManager = AuthStateManager.getStateManager();
		// With no state manager, no callbacks arrive and no check can complete.
		if(null != mAuthStateManager)
			mAuthStateManager.registerListener(this);
	}

	//鉴权相关回调
	@Override
	public void authSuccessCallback(AuthStateManager.AuthState state,String info) {
		// Begin states show progress, and success states process the payload VSGService now holds.
		switch (state) {
			case BEGIN_TO_UPDATE_GETVERSIONXML:
				mCheckUpdateHandler.sendEmptyMessage(MSG_BEGIN);
				break;
			case UPDATE_GETVERSIONXML_SUCCESS:
				getVersionInfoSuccessHandler();
				break;
			case  BEGIN_TO_UPDATE_GETAPK:
				mDownloadHandler.sendEmptyMessage(MSG_BEGIN);
				break;
			case UPDATE_GETAPK_SUCCESS:
				getApkSuccessHandler();
				break;
			// A server without update support is reported as "already newest" rather than as a
			// failure.
			case UPDATE_GETVERSIONXML_UNSUPPORT:

				mCheckUpdateHandler.sendEmptyMessage(MSG_NO_NEED_UPDATE);

				break;

			default:
				break;
		}
	}
	@Override
	public void authFailedCallback(int errorcode,String errorReason) {
		// Failures are routed by the manager's current state; an errorcode of 0 and other states
		// are ignored.
		AuthStateManager.AuthState authstate=mAuthStateManager.getAuthState();
		if(errorcode != 0){
			if(authstate==AuthStateManager.AuthState.BEGIN_TO_UPDATE_GETVERSIONXML){
				mCheckUpdateHandler.sendEmptyMessage(MSG_FAILED);
			}else if(authstate==AuthStateManager.AuthState.BEGIN_TO_UPDATE_GETAPK){
				mDownloadHandler.sendEmptyMessage(MSG_FAILED);
			}
		}
	}

	// 获取下载目录中的升级包文件，文件必须位于下载目录内
	private File resolveApkFile() {
		if (mDownloadPath == null || mNewApkName == null) {
			return null;
		}
		try {
			// Canonical paths resolve "..", so a name like "../x.apk" or "sub/x.apk" has a
			// different parent and yields null.
			File baseDir = new File(mDownloadPath).getCanonicalFile();
			File apkFile = new File(baseDir, mNewApkName).getCanonicalFile();
			if (!baseDir.equals(apkFile.getParentFile())) {
				return null;
			}
			return apkFile;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A null manager means nothing was registered.
	 */
	private void unRegisterAuthListener()
	{
		if(mAuthStateManager != null)
			mAuthStateManager.unregisterListener(this);
	}
}
