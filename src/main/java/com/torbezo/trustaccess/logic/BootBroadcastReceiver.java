/*
 * Reacts to a broadcast by starting BootAutoConnectService, but only when boot auto-start is
 * enabled and at least one server record exists in the VsgDataSource.
 */
package com.torbezo.trustaccess.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.torbezo.trustaccess.data.VsgDataSource;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;

import java.util.ArrayList;

public class BootBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = BootBroadcastReceiver.class.getSimpleName();
    private VsgDataSource mDataSource;
    private ArrayList<VsgDataSource.ServerInfo> mServerInfos;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(!PreferenceKeyConfig.IsBootAutoStart(context))
        {
            Log.i(TAG,"receive broadcastreceiver,not autoconnect!");
            return;
        }

        mDataSource = new VsgDataSource(TrustAccessApp.getContext());
        mDataSource.open();
        // The list is read only to confirm that a server exists; the data source is closed on both
        // the empty and the non-empty path.
        mServerInfos = mDataSource.getServerInfoByDescendingTime();
        if ((mServerInfos == null) || (mServerInfos.size() == 0))
        {
            mDataSource.close();
            Log.e(TAG, "receive broadcastreceiver,serverinfo not found!");
            return;
        }
        mDataSource.close();

        Log.i(TAG, "Need boot auto connect");
        // From Android 8.0 a background receiver must use startForegroundService, which
        // BootAutoConnectService answers by calling startForeground in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(new Intent(context, BootAutoConnectService.class));
        }
        else
        {
            context.startService(new Intent(context, BootAutoConnectService.class));
        }
    }
}
