// Stand-in for com.zyq.easypermission.EasyPermissionHelper of the EasyPermission library
// (not served by any registry): knows the foreground activity and routes the activity's
// permission and settings results back to the pending EasyPermission request.
package com.zyq.easypermission;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

/**
 * Weakly tracks the last created or resumed activity, cleared when destroyed, and holds pending
 * requests by code; a permission or activity result with a known code removes that request before
 * passing it the result, while unknown codes are ignored.
 */
public class EasyPermissionHelper {
    private static final EasyPermissionHelper INSTANCE = new EasyPermissionHelper();

    private WeakReference<Activity> mTopActivity = new WeakReference<>(null);
    private final SparseArray<EasyPermission> mPending = new SparseArray<>();

    public static EasyPermissionHelper getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mTopActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mTopActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mTopActivity.get() == activity) {
                    mTopActivity.clear();
                }
            }
        });
    }

    Activity getTopActivity() {
        return mTopActivity.get();
    }

    void addPending(int requestCode, EasyPermission permission) {
        mPending.put(requestCode, permission);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        EasyPermission pending = mPending.get(requestCode);
        if (pending != null) {
            mPending.remove(requestCode);
            pending.onRequestResult(activity, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        EasyPermission pending = mPending.get(requestCode);
        if (pending != null) {
            mPending.remove(requestCode);
            pending.onSettingsReturn();
        }
    }
}
