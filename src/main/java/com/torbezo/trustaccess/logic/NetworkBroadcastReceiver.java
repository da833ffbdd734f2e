package com.torbezo.trustaccess.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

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
        // One shot: the receiver removes itself on the first connectivity broadcast, then opens
        // AUTO connect. A sticky broadcast delivered at register time can trigger this at once.
        unregister();
        // jump to AutoConnectActivity
        Intent i = new Intent(context, AutoConnectActivity.class);
        // NEW_TASK is required because the context here may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
