package com.torbezo.trustaccess.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbezo.trustaccess.ui.AutoConnectActivity;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private Context mContext;
    private static NetworkBroadcastReceiver mSingleInstance ;

    private NetworkBroadcastReceiver(Context context){
        mContext = context;
    }

    /**
     * The first caller's context is kept until unregister. Later calls reuse it and ignore their
     * own context.
     */
    public static NetworkBroadcastReceiver getInstance(Context context){
        if(mSingleInstance == null){
            mSingleInstance = new NetworkBroadcastReceiver(context);
        }
        return mSingleInstance;
    }

    public static boolean isInstanceNull(){
        return mSingleInstance == null;
    }

    public void register(){
        mContext.registerReceiver(this,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister(){
        // Clearing the instance after unregistering lets the next getInstance build and register a
        // fresh receiver. Calling unregister twice throws, because the receiver is no longer
        // registered.
        mContext.unregisterReceiver(this);
        mSingleInstance = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast while no network is connected (the sticky one delivered at register time, or
        // a disconnect) leaves the receiver waiting.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return;
        }
        // One shot: the receiver removes itself on the first broadcast with a connected network,
        // then opens AUTO connect.
        unregister();
        // jump to AutoConnectActivity
        Intent i = new Intent(context, AutoConnectActivity.class);
        // NEW_TASK is required because the context here may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
