/*
 * Sets up the process at start. It stores the application context for static access, prepares the
 * service singleton, language, log file, access mode and notification settings, starts a
 * certificate cache when both storage permissions are held, and registers the media receiver. As a
 * user state listener, it opens auto connect after a gateway-ended session. Lifecycle callbacks
 * keep a list of live activities, which exitApp closes, and a started count, which detects a
 * return to the foreground and at that point asks again for a VPN permission lost while the user
 * is online.
 */
package com.torbezo.trustaccess.logic;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.logic.AuthStateManager;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.tools.LanguageManager;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.AuthFunction;
import com.torbezo.trustaccess.ui.AutoConnectActivity;
import com.torbezo.trustaccess.ui.RequestVpnPermissionActivity;
import com.zyq.easypermission.EasyPermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class TrustAccessApp extends Application implements AuthStateManager.UserStateListener {
    private static Context mContext;
    private static Locale sysLocale;

    /**
     * Started minus stopped activities; 0 means no activity of the app is visible.
     */
    private int mActivityCount = 0;

    public static final String TAG = "TrustAccess";
    /**
     * Activities created and not yet destroyed, in creation order.
     */
    private ArrayList<Activity> activities;
    /**
     * SD key mount/eject receiver
     */
    private SDkeyBroadcastReceiver mSDKeyReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // set context
        mContext = getApplicationContext();
        // The service gets the application context before any of the settings below are applied to
        // it.
        VSGService.getInstance().initContext(mContext);

        // activity list
        activities = new ArrayList<>();

        // Read before changeAppLanguage runs, so it is captured ahead of the app's own language
        // setting.
        sysLocale = LanguageManager.getCurrentLocale(mContext);
        // set app language first
        LanguageManager.changeAppLanguage(this);

        // set log path
        LogManager.setUiFilePath(mContext.getFilesDir() + File.separator + "vsg.log");
        LogManager.setUiFileName("vsg.log");
        LogManager.clearLog();

        setAccessModeAndDebugLog();

        setNotificationInfo();

        VSGService.getInstance().setUsedByAPP();

        AuthStateManager.getStateManager().registerUserStateListener(this);

        // Caching writes into and reads from the external cert directories, so it starts here only
        // when both storage permissions are held; otherwise the first mount or eject broadcast
        // starts it. Its success is dropped unless a listener is already registered.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED) {
            ExternalKeyManager.getInstance().cacheCerts();
        }

        mSDKeyReceiver = new SDkeyBroadcastReceiver(this);
        mSDKeyReceiver.register();

        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        EasyPermissionHelper.getInstance().init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Before onCreate loads the classes that may sit in a secondary dex.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 保存当前系统语言
        sysLocale = LanguageManager.getCurrentLocale(mContext);
        LanguageManager.changeAppLanguage(this);
        AuthFunction.setLanguageType(mContext);
    }

    //退出所有已经打开的activity
    public void exitApp(){
        // Finishes each tracked activity and removes it through the iterator, because removing
        // through the list while iterating would throw ConcurrentModificationException. The later
        // onActivityDestroyed calls then find nothing to remove.
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()){
            iterator.next().finish();
            iterator.remove();
        }
        activities.clear();
    }

    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A count of 0 before the increment means no activity was started, either on first
            // launch or on return from the background. Only then, and only when the user is online
            // and the system VPN permission was revoked, does the permission screen open in a new
            // task.
            if (mActivityCount == 0) {
                Log.i(TAG, "------app 回到前台进程");
                VSGService vsgService = VSGService.getInstance();
                Log.i(TAG, "------useronline:" + vsgService.isUserOnLine() + ",revoked:" + vsgService.isVpnSystemPermissionRevoked(getApplicationContext()));
                if (vsgService.isUserOnLine() && vsgService.isVpnSystemPermissionRevoked(getApplicationContext())) {
                    Intent intent = new Intent(activity.getApplication(), RequestVpnPermissionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }

            mActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Reaching 0 after the decrement means the last started activity has stopped.
            mActivityCount--;
            if (mActivityCount == 0) {
                Log.i(TAG, "------app 回到后台进程");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    };

    private void setAccessModeAndDebugLog() {
        VSGService.getInstance().setShowDebugInfo(true);
        VSGService.getInstance().setAccessModeUseNc(true);
        VSGService.getInstance().setAccessModeUseTcp(false);
    }

    private void setNotificationInfo() {
        VSGService.getInstance().setNotificationInfo(R.drawable.notification, 1, 2);
        // login/logout notice (session timeout when the gateway ended the session) in AuthStateManager's float window
        VSGService.getInstance().setUseWindowsFloat(true);
        VSGService.getInstance().setWindowsFloatLayout(R.layout.float_user_state);
        VSGService.getInstance().setWindowsFloatLayoutShowToastId(R.id.float_user_state_text);
    }

    /**
     * The gateway ending the session logs in again with the saved login, through
     * AutoConnectActivity, when the base settings ask for it; a logout asked for never does.
     */
    @Override
    public void userStateChanged() {
        AuthStateManager manager = AuthStateManager.getStateManager();
        if (manager.getUserState() == AuthStateManager.UserState.OFF_LINE && manager.isSessionTimeout()
                && PreferenceKeyConfig.IsDisconnectLoginAgain(this)) {
            Intent intent = new Intent(this, AutoConnectActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Null until onCreate has run; ExternalKeyManager.insertDatabase builds its data source from
     * this context.
     */
    public static Context getContext() {
        return mContext;
    }

    public static Locale getSysLocale() {
        // Refreshed on every configuration change, before the app language is applied again.
        return sysLocale;
    }
}
