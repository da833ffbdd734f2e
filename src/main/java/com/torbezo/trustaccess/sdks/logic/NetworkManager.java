/*
 * An Android connectivity receiver whose only output is AuthService.networkChangedNotify.
 * registerForGateway and unregister are paired through mRegistered, so repeated calls register or
 * unregister at most once, and unregister before any register does nothing. Both use the context
 * given to the constructor.
 */
package com.torbezo.trustaccess.sdks.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 在线期间监听网络变化，并把当前网络类型（ConnectivityManager.TYPE_*，无网络为 -1）通知 native。
 */
public class NetworkManager extends BroadcastReceiver {

    private final Context mContext;
    private boolean mRegistered;

    public NetworkManager(Context context) {
        mContext = context;
    }

    public void registerForGateway() {
        // A null context leaves the receiver unregistered, and unregister then stays a no-op.
        if (mContext != null && !mRegistered) {
            mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mRegistered = true;
        }
    }

    public void unregister() {
        if (mRegistered) {
            mContext.unregisterReceiver(this);
            mRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 注册时收到的粘性广播只是当前状态，不是变化
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network that is not yet connected
        // are all reported the same way.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        AuthService.networkChangedNotify(info != null && info.isConnected() ? info.getType() : -1);
    }
}
