/*
 * Runs after boot to decide when the app may start auto-connecting. On Android 8.0 and later it
 * first goes to the foreground with a minimal notification. If the screen is locked, it waits on a
 * UserPresentBroadcastReceiver; if no network is connected, it waits on the shared
 * NetworkBroadcastReceiver. Otherwise it launches AutoConnectActivity when boot auto-start is
 * enabled and stops itself. In the waiting cases the service keeps running, and onDestroy removes
 * the foreground notification and its channel.
 */
package com.torbezo.trustaccess.logic;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torbezo.trustaccess.R;
import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;
import com.torbezo.trustaccess.ui.AutoConnectActivity;

public class BootAutoConnectService extends Service
{
    private static final String TAG = BootAutoConnectService.class.getSimpleName();

    private static final String NOTIFICATION_CHANNEL = "com.torbezo.trustaccess.BootAutoConnecService.NOTIFICATION";

    /**
     * The channel uses minimum importance, is hidden on the lock screen and shows no badge, so the
     * foreground notification stays as unobtrusive as the platform allows.
     */
    private void createNotificationChannel()
    {
        // Android >= 8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    "AuthService state",
                    NotificationManager.IMPORTANCE_MIN
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            createNotificationChannel();
            // A service launched with startForegroundService must call startForeground soon
            // afterwards or the system raises an error. The ID is the one VSGService uses for its
            // auth notification.
            startForeground(VSGService.getInstance().getAuthNotificateID(), buildNotification());
        }

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // While the keyguard restricts input, the service hands itself to a
        // UserPresentBroadcastReceiver and returns early, staying alive without checking the
        // network.
        if( keyguardManager.inKeyguardRestrictedInputMode() )
        {
            Log.e(TAG,"Now the vpn need prepare and the screen is not present!");
            UserPresentBroadcastReceiver broadcastReceiver = new UserPresentBroadcastReceiver(this);
            broadcastReceiver.register();
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo      activeNetwork     = connectivityManager.getActiveNetworkInfo();

        // No active network, or one still connecting: wait on the shared NetworkBroadcastReceiver,
        // and keep the service alive.
        if (activeNetwork == null || !activeNetwork.isConnected())
        {
            Log.i(TAG,"Network is not woked! Wait for the network!");
            NetworkBroadcastReceiver receiver = NetworkBroadcastReceiver.getInstance(this);
            receiver.register();
        }
        else if (activeNetwork.isConnected())
        {
            Log.i(TAG,"Network is ok! Begin to auth!");

            if(PreferenceKeyConfig.IsBootAutoStart(getApplicationContext()))
            {
                Intent intent = new Intent(this, AutoConnectActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            // stopSelf runs whether or not auto-start is enabled, so a connected network always
            // ends the service here.
            stopSelf();
        }
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the foreground notification; on 8.0 and later the channel created in onCreate is
        // deleted too.
        stopForeground(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL);
        }
    }

    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true);
        builder.setContentTitle("BootAutoConnectTitle");
        builder.setContentText("BootAutoConnectText");

        return builder.build();
    }
}
