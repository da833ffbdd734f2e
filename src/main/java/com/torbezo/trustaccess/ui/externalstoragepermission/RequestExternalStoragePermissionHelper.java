/*
 * Asks the user for external storage access through the EasyPermission library and reports success
 * through the single callback method. Both public entry points follow the same path and differ
 * only in the strings of the read/write dialog. Below Android 6 they report success at once. On
 * Android 13 and later they go straight to the manage-all-files check. In between, they first
 * request read and write permissions, and only on a grant move on to the manage-all-files check.
 * That check reports success at once below Android 11 or when the access is already held;
 * otherwise it shows its own dialog and reports on a grant.
 */
package com.torbezo.trustaccess.ui.externalstoragepermission;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.torbezo.trustaccess.R;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.util.List;

/**
 * Description:申请外部存储权限
 */
public class RequestExternalStoragePermissionHelper
{
    // 日志tag
    private final String TAG = "RequestExternalStoragePermissionHelper";

    // 上下文
    private Context mContext;

    // 回调
    private RequestExternalStoragePermissionCallBack mCallBack;

    /**
     * The context supplies the dialog strings, so it must be non-null before either check method
     * runs.
     */
    public RequestExternalStoragePermissionHelper(Context context) {
        mContext = context;
    }

    /**
     * Called only when access is granted or not needed; no method reports a denial.
     */
    public interface RequestExternalStoragePermissionCallBack {
        void onRequestExternalStoragePermissionAccept();
    }

    /**
     * Set this before calling a check method; while it is null, a grant reaches no one.
     */
    public void setRequestExternalStoragePermissionCallBack(RequestExternalStoragePermissionCallBack callBack) {
        mCallBack = callBack;
    }

    // 申请管理外部存储的权限
    private void checkManagerExternalPermission() {
        // Manage-all-files access exists only from API 30, so below that this method reports
        // success directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean haveExternalStoragePerm = Environment.isExternalStorageManager();
            if (!haveExternalStoragePerm) {
                PermissionAlertInfo alertInfo = new PermissionAlertInfo(
                        mContext.getString(R.string.req_permission_manager_externalstorage_title),
                        mContext.getString(R.string.req_permission_manager_externalstorage_message)
                );
                // checkManagerExternal() starts the request for MANAGE_EXTERNAL_STORAGE, and the
                // result object below handles the outcome.
                EasyPermission.build().mAlertInfo(alertInfo)
                        .setAutoOpenAppDetails(true)
                        .mPerms(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                        .mResult(new EasyPermissionResult() {
                            @Override
                            public void onPermissionsAccess(int requestCode) {
                                super.onPermissionsAccess(requestCode);
                                if (null != mCallBack) {
                                    mCallBack.onRequestExternalStoragePermissionAccept();
                                }
                            }

                            @Override
                            public void onPermissionsDismiss(int requestCode, List<String> permissions) {
                                super.onPermissionsDismiss(requestCode, permissions);
                                // mCallBack暂不调用，多个弹框有点让人看起来不舒服
                            }

                            // This override and openAppDetails only delegate to the library
                            // defaults and change nothing.
                            @Override
                            public boolean onDismissAsk(int requestCode, List<String> permissions) {
                                return super.onDismissAsk(requestCode, permissions);
                            }

                            @Override
                            public void openAppDetails() {
                                super.openAppDetails();
                            }
                        }).checkManagerExternal();
            } else {
                if (null != mCallBack) {
                    mCallBack.onRequestExternalStoragePermissionAccept();
                }
            }
        } else {
            if (null != mCallBack) {
                mCallBack.onRequestExternalStoragePermissionAccept();
            }
        }
    }

    // 申请外部存储读写权限
    private void checkReadWriteExternalStorageInter(PermissionAlertInfo alertInfo) {
        // READ and WRITE are requested together. A grant does not report success here but chains
        // on to the manage-all-files check, so the caller hears success only after both stages
        // pass.
        EasyPermission.build().mAlertInfo(alertInfo)
                .setAutoOpenAppDetails(true)
                .mPerms(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .mResult(new EasyPermissionResult() {
                    @Override
                    public void onPermissionsAccess(int requestCode) {
                        super.onPermissionsAccess(requestCode);
                        checkManagerExternalPermission();
                    }

                    @Override
                    public void onPermissionsDismiss(int requestCode, List<String> permissions) {
                        super.onPermissionsDismiss(requestCode, permissions);
                        // mCallBack暂不调用，多个弹框有点让人看起来不舒服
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

    // 申请外部存储权限
    public void checkExternalStoragePermission() {
        // Runtime permissions start at API 23; below it, success is reported without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // 低于android6走这，说明是可以存入的
            if (null != mCallBack) {
                mCallBack.onRequestExternalStoragePermissionAccept();
            }
            return;
        }
        // From API 33 the read/write request is skipped and only the manage-all-files check runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            checkManagerExternalPermission();
            return;
        }

        // Between API 23 and 32 the read/write dialog comes first. On API 31, for example, a grant
        // leads to checkManagerExternalPermission, where 31 >= 30 triggers the
        // isExternalStorageManager check.
        PermissionAlertInfo alertInfo = new PermissionAlertInfo(
                mContext.getString(R.string.req_permission_externalstorage_title),
                mContext.getString(R.string.req_permission_externalstorage_message)
        );
        checkReadWriteExternalStorageInter(alertInfo);
    }

    // 为安装更新apk申请外部存储权限
    public void checkExternalStoragePermissionForApkInstall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // 低于android6走这，说明是可以存入的
            if (null != mCallBack) {
                mCallBack.onRequestExternalStoragePermissionAccept();
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            checkManagerExternalPermission();
            return;
        }

        PermissionAlertInfo alertInfo = new PermissionAlertInfo(
                mContext.getString(R.string.req_permission_external_for_update_apk_title),
                mContext.getString(R.string.req_permission_external_for_update_apk_message)
        );
        checkReadWriteExternalStorageInter(alertInfo);
    }
}
