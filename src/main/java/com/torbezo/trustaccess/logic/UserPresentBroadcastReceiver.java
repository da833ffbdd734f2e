/*
 * Starts automatic authentication once the user unlocks the device. After register, the first
 * ACTION_USER_PRESENT unregisters this receiver. If there is no connected network, it hands off to
 * NetworkBroadcastReceiver. Otherwise it opens AutoConnectActivity, but only when the boot
 * auto-start preference is on.
 */
package com.torbezo.trustaccess.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.AutoConnectActivity;

/**
 * User present broadcast receiver
 *
 */
public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "UserPresentBroadcastReceiver";

    private Context mContext = null;

    /**
     * constructor
     */
    public UserPresentBroadcastReceiver(Context context) {
        mContext = context;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(this, filter);

    }
    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Unregistering first makes the receiver fire once per register call.
        unregister();
        Log.i(TAG, "onReceive:" + intent.getAction());
        //判断网络链接情况，如果网络没有开启，监听网络开启广播，若网络开启，则直接访问鉴权。
        ConnectivityManager connectivityManager =(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means nothing is connected at all.
        if(networkInfo == null || !networkInfo.isConnected()){
            Log.i(TAG, "Network is not woked! Wait for the network!");
            NetworkBroadcastReceiver.getInstance(mContext).register();
        }else{
            Log.i(TAG, "Network is ok! Begin to auth!");
            boolean isAutoStart = PreferenceKeyConfig.IsBootAutoStart(context);
            if(isAutoStart){
                Intent mainIntent = new Intent(context, AutoConnectActivity.class);
                // A receiver context is not an Activity, so a new task is required.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);//直接开始自动认证界面。
            }
        }
    }
}
