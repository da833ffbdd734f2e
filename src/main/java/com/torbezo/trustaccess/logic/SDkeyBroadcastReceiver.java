/*
 * Listens for storage mount and eject broadcasts and answers each one with a new certificate
 * caching pass in the shared ExternalKeyManager, so the cached external certificates follow the
 * media being inserted or removed.
 */
package com.torbezo.trustaccess.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class SDkeyBroadcastReceiver extends BroadcastReceiver {
    private Context mContext;
    private final String TAG = "BroadcastReceiver";

    public SDkeyBroadcastReceiver(Context context){
        this.mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // cacheCerts returns at once and does its work on a worker thread; the listener registered
        // at this moment is told when it ends.
        ExternalKeyManager.getInstance().cacheCerts();
    }

    public void register(){
        IntentFilter filter = new IntentFilter() ;
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI, so without this data scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        filter.setPriority(1000);
        mContext.registerReceiver(this,filter);
    }

    public void unregister(){
        mContext.unregisterReceiver(this);
    }
}
