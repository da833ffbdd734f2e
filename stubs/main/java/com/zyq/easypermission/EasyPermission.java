// Stand-in for com.zyq.easypermission.EasyPermission of the EasyPermission library (not served
// by any registry): a request built by chained calls, asked through ActivityCompat on the
// foreground activity, with the PermissionAlertInfo shown as the rationale, and the answer
// given through EasyPermissionResult.
package com.zyq.easypermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.util.ArrayList;
import java.util.List;

public class EasyPermission {
    private static final int DEFAULT_REQUEST_CODE = 2048;

    private int mRequestCode = DEFAULT_REQUEST_CODE;
    private PermissionAlertInfo mAlertInfo;
    private boolean mAutoOpenAppDetails;
    private String[] mPerms = new String[0];
    private EasyPermissionResult mResult = new EasyPermissionResult() {
    };
    private boolean mManagerExternal;

    public static EasyPermission build() {
        return new EasyPermission();
    }

    public EasyPermission mRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    public EasyPermission mAlertInfo(PermissionAlertInfo alertInfo) {
        mAlertInfo = alertInfo;
        return this;
    }

    public EasyPermission setAutoOpenAppDetails(boolean autoOpenAppDetails) {
        mAutoOpenAppDetails = autoOpenAppDetails;
        return this;
    }

    public EasyPermission mPerms(String... perms) {
        mPerms = perms;
        return this;
    }

    public EasyPermission mResult(EasyPermissionResult result) {
        mResult = result;
        return this;
    }

    public void requestPermission() {
        final Activity activity = EasyPermissionHelper.getInstance().getTopActivity();
        final List<String> denied = notGranted(activity);
        if (denied.isEmpty()) {
            mResult.onPermissionsAccess(mRequestCode);
            return;
        }
        if (activity == null) {
            mResult.onPermissionsDismiss(mRequestCode, denied);
            return;
        }
        boolean rationale = false;
        for (String perm : denied) {
            rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
        }
        if (rationale && mAlertInfo != null) {
            showAlert(activity, denied, new Runnable() {
                @Override
                public void run() {
                    ask(activity, denied);
                }
            });
        } else {
            ask(activity, denied);
        }
    }

    // all-files access (MANAGE_EXTERNAL_STORAGE) is granted on its settings screen, not by a prompt
    public void checkManagerExternal() {
        mManagerExternal = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            mResult.onPermissionsAccess(mRequestCode);
            return;
        }
        final Activity activity = EasyPermissionHelper.getInstance().getTopActivity();
        final List<String> denied = new ArrayList<>();
        for (String perm : mPerms) {
            denied.add(perm);
        }
        if (activity == null) {
            mResult.onPermissionsDismiss(mRequestCode, denied);
            return;
        }
        Runnable open = new Runnable() {
            @Override
            public void run() {
                openSettings(activity, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            }
        };
        if (mAlertInfo != null) {
            showAlert(activity, denied, open);
        } else {
            open.run();
        }
    }

    void onRequestResult(final Activity activity, String[] permissions, int[] grantResults) {
        List<String> refused = new ArrayList<>();
        List<String> neverAsk = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    neverAsk.add(permissions[i]);
                }
            }
        }
        if (refused.isEmpty()) {
            mResult.onPermissionsAccess(mRequestCode);
        } else if (!neverAsk.isEmpty() && mAutoOpenAppDetails && mAlertInfo != null
                && !mResult.onDismissAsk(mRequestCode, neverAsk)) {
            showAlert(activity, refused, new Runnable() {
                @Override
                public void run() {
                    openSettings(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())));
                }
            });
        } else {
            mResult.onPermissionsDismiss(mRequestCode, refused);
        }
    }

    void onSettingsReturn() {
        Activity activity = EasyPermissionHelper.getInstance().getTopActivity();
        if (mManagerExternal) {
            if (Environment.isExternalStorageManager()) {
                mResult.onPermissionsAccess(mRequestCode);
            } else {
                List<String> denied = new ArrayList<>();
                for (String perm : mPerms) {
                    denied.add(perm);
                }
                mResult.onPermissionsDismiss(mRequestCode, denied);
            }
            return;
        }
        List<String> denied = notGranted(activity);
        if (denied.isEmpty()) {
            mResult.onPermissionsAccess(mRequestCode);
        } else {
            mResult.onPermissionsDismiss(mRequestCode, denied);
        }
    }

    private List<String> notGranted(Activity activity) {
        List<String> denied = new ArrayList<>();
        for (String perm : mPerms) {
            if (activity == null
                    || ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                denied.add(perm);
            }
        }
        return denied;
    }

    private void ask(Activity activity, List<String> denied) {
        EasyPermissionHelper.getInstance().addPending(mRequestCode, this);
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), mRequestCode);
    }

    private void openSettings(Activity activity, Intent intent) {
        mResult.openAppDetails();
        EasyPermissionHelper.getInstance().addPending(mRequestCode, this);
        activity.startActivityForResult(intent, mRequestCode);
    }

    private void showAlert(Activity activity, final List<String> denied, final Runnable onOk) {
        new AlertDialog.Builder(activity)
                .setTitle(mAlertInfo.getTitle())
                .setMessage(mAlertInfo.getMessage())
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> mResult.onPermissionsDismiss(mRequestCode, denied))
                .show();
    }
}
