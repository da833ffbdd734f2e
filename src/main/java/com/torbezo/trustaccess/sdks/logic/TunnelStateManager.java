/*
 * Keeps one process-wide record of tunnel connection and error states and hands each change to
 * registered listeners on a background delivery thread. Synchronized setters update the
 * NcTunnelInfo entries, queue a TunnelNotification for each real change, then set a flag and wake
 * the thread with notifyAll. The thread started in getStateManager waits on the same monitor,
 * drains the queue as one batch and calls the listeners while still holding the lock, so setters
 * on other threads block until that batch is delivered.
 */
package com.torbezo.trustaccess.sdks.logic;

import android.os.Handler;

import com.torbezo.trustaccess.sdks.data.profile.NcTunnelInfo;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArraySet;

public class TunnelStateManager implements Runnable{
    private static TunnelStateManager mSignleInstance;
    /**
     * Copy-on-write set: each listener loop iterates over a snapshot, so registering or
     * unregistering inside a callback does not disturb a delivery in progress, and adding a
     * listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<TunnelStateListener> mListeners = new CopyOnWriteArraySet<>();
    private final Handler mHandler = new Handler();
    /**
     * Wake-up condition for the delivery thread; set under the monitor by notifyTunnelState and
     * cleared by run after it copies the batch.
     */
    private volatile boolean mTunnelStateUpdated = false;
    private static Thread mDeliveryThread;
    /**
     * TunnelNotification does not override equals, so the set keeps every queued notification,
     * repeats included, in insertion order.
     */
    private LinkedHashSet<TunnelNotification> mPendingNotifications = new LinkedHashSet<>();
    /**
     * Every setter searches and mutates the entries of this list, read from the profile once at
     * construction.
     */
    private final ArrayList<NcTunnelInfo> mNcTunnelInfos;

    public enum TunnelState{
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        CONNECTTIMEOUT,
        UNKOWNSTATE
    }

    public enum TunnelErrorState {
        NO_ERROR,
        AUTH_FAILED,
        TUNNELIPV4VIRTUALIPNOTEXIST,
        TUNNELIPV6VIRTUALIPNOTEXIST,
        GENERIC_ERROR
    }

    /**
     * Type 1 carries tunnelState and reaches tunnelSuccessCallback; any other type carries
     * errorState and reaches tunnelFailedCallback.
     */
    public class TunnelNotification
    {
        public String tunnelName;
        public int type;
        public TunnelState tunnelState;
        public TunnelErrorState errorState;
    }

    public interface TunnelStateListener {
        public void tunnelSuccessCallback(String tunnelName, TunnelState ts);
        public void tunnelFailedCallback(String tunnelName, TunnelErrorState ts);
        public void autoStartTunnelsFinishCallback();
    }

    private TunnelStateManager(){
        mNcTunnelInfos = VpnProfile.getVpnProfile().getNcTunnelInfos();
    }

    /**
     * Synchronized, so two threads calling this at the same time the first time share one
     * instance and one delivery thread.
     */
    public static synchronized TunnelStateManager getStateManager(){
        if(mSignleInstance == null){
            mSignleInstance = new TunnelStateManager();
            mDeliveryThread = new Thread(mSignleInstance);
            mDeliveryThread.start();
        }
        return mSignleInstance;
    }

    public void registerListener(TunnelStateListener listener){
        mListeners.add(listener);
    }

    public void unregisterListener(TunnelStateListener listener){
        mListeners.remove(listener);
    }

    private void notifyListeners(String tunnelName, TunnelState ts) {
        for (TunnelStateListener listener : mListeners) {
            LogManager.writeDebugLog("TunnelStateManager,tunnelSuccessCallback，tunnelname:"+tunnelName+",state:"+ts);
            listener.tunnelSuccessCallback(tunnelName, ts);
        }
    }

    private void notifyFailedListeners(String tunnelName, TunnelErrorState tunnelErrorState) {
        for (TunnelStateListener listener : mListeners) {
            LogManager.writeDebugLog("TunnelStateManager,tunnelFailedCallback，tunnelname:"+tunnelName+",state:"+tunnelErrorState);
            listener.tunnelFailedCallback(tunnelName, tunnelErrorState);
        }
    }

    /**
     * Runs on the calling thread without the queue or the monitor, so it is not ordered against
     * queued state notifications.
     */
    public void notifyAutoStartTunnelsFinishListeners(){
        LogManager.writeDebugLog("TunnelStateManager,notifyAutoStartTunnelsFinishListeners");
        for (TunnelStateListener listener : mListeners) {
            listener.autoStartTunnelsFinishCallback();
        }
    }

    /**
     * Wakes the delivery thread even when nothing was queued; run then delivers an empty batch and
     * waits again.
     */
    private void notifyTunnelState(){
        synchronized (this){
            mTunnelStateUpdated = true;
            notifyAll();
        }
    }

    /**
     * Queues a notification only for tunnels whose state changes; e.g. with three tunnels, one
     * already CONNECTED, setAllTunnelState(CONNECTED) queues two.
     */
    public synchronized void setAllTunnelState(TunnelState tunnelState){
        for(NcTunnelInfo tunnelInfo :mNcTunnelInfos){
            if(tunnelInfo.getTunnelState() != tunnelState) {
                tunnelInfo.setTunnelState(tunnelState);
                TunnelNotification notification = new TunnelNotification();
                notification.type = 1;
                notification.tunnelName = tunnelInfo.getName();
                notification.tunnelState = tunnelState;
                mPendingNotifications.add(notification);
            }
        }
        notifyTunnelState();
    }

    public synchronized void setTunnelsStartState(){
        for(NcTunnelInfo tunnelInfo :mNcTunnelInfos){
            // Only tunnels with negotiate mode 1 are moved to CONNECTING; a family-4 tunnel is
            // also skipped while getVip is empty, a family-6 tunnel while getVipv6 is empty.
            if(tunnelInfo.getNegotiateMode() != 1){
                continue;
            }

            if (tunnelInfo.getFamliy() == 4 && VpnProfile.getVpnProfile().getVip().equals("")) {
                continue;
            }

            if (tunnelInfo.getFamliy() == 6 && VpnProfile.getVpnProfile().getVipv6().equals("")) {
                continue;
            }

            if(tunnelInfo.getTunnelState() != TunnelState.CONNECTING) {
                tunnelInfo.setTunnelState(TunnelState.CONNECTING);
                TunnelNotification notification = new TunnelNotification();
                notification.type = 1;
                notification.tunnelName = tunnelInfo.getName();
                notification.tunnelState = TunnelState.CONNECTING;
                mPendingNotifications.add(notification);
            }

        }
        notifyTunnelState();
    }
    /**
     * Updates only the first tunnel whose name equals tunnelName; a null or unmatched name changes
     * nothing and wakes nobody. With needNotify false the state changes silently; with true a
     * notification is queued only on a real change, yet the thread is woken either way.
     */
    public synchronized void setTunnelState(String tunnelName,TunnelState tunnelState,boolean needNotify){
        for(NcTunnelInfo tunnelInfo :mNcTunnelInfos){
            if(tunnelName != null && tunnelName.equals(tunnelInfo.getName())) {
                TunnelState currentState = tunnelInfo.getTunnelState();
                if(needNotify) {
                    if (currentState != tunnelState) {
                        tunnelInfo.setTunnelState(tunnelState);
                        TunnelNotification notification = new TunnelNotification();
                        notification.type = 1;
                        notification.tunnelName = tunnelInfo.getName();
                        notification.tunnelState = tunnelState;
                        mPendingNotifications.add(notification);
                    }
                    notifyTunnelState();
                }
                else if(currentState != tunnelState){
                    tunnelInfo.setTunnelState(tunnelState);
                }
                break;
            }
        }
    }

    /**
     * Same matching and wake-up rules as setTunnelState; queued entries carry type 2 and leave
     * tunnelState null.
     */
    public synchronized void setTunnelErrorState(String tunnelName, TunnelErrorState tunnelErrorState,boolean needNotify){
        for(NcTunnelInfo tunnelInfo :mNcTunnelInfos){
            if(tunnelName != null && tunnelName.equals(tunnelInfo.getName())) {
                TunnelErrorState currentErrorState = tunnelInfo.getTunnelErrorState();
                if(needNotify) {
                    if (currentErrorState != tunnelErrorState) {
                        tunnelInfo.setTunnelErrorState(tunnelErrorState);
                        TunnelNotification notification = new TunnelNotification();
                        notification.type = 2; // 单独通知错误状态的，type=2
                        notification.tunnelName = tunnelInfo.getName();
                        notification.errorState = tunnelErrorState;
                        mPendingNotifications.add(notification);
                    }
                    notifyTunnelState();
                }
                else if(currentErrorState != tunnelErrorState){
                    tunnelInfo.setTunnelErrorState(tunnelErrorState);
                }
                break;
            }
        }
    }

    /**
     * Resets the first matching tunnel to NO_ERROR without queuing a notification or taking the
     * monitor.
     */
    public void clearTunnelError(String tunnelName) {
        for(NcTunnelInfo tunnelInfo :mNcTunnelInfos){
            if(tunnelName != null && tunnelName.equals(tunnelInfo.getName())) {
                tunnelInfo.setTunnelErrorState(TunnelErrorState.NO_ERROR);
                break;
            }
        }
    }

    @Override
    public void run() {
        while(true){
            synchronized (this){
                try {
                    // Re-checking the flag sends a wake-up with no pending update back to waiting.
                    while (!mTunnelStateUpdated){
                        wait();
                    }

                    // The batch is taken off the queue before delivery, so a listener that calls a
                    // setter queues for the next round and sets the flag again.
                    ArrayList<TunnelNotification> batch = new ArrayList<>(mPendingNotifications);
                    mPendingNotifications.clear();
                    mTunnelStateUpdated = false;
                    for(TunnelNotification notification : batch){
                        if(notification.type == 1) {
                            notifyListeners(notification.tunnelName, notification.tunnelState);
                        }
                        else{
                            notifyFailedListeners(notification.tunnelName, notification.errorState);
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt is printed and the outer loop resumes waiting, so the thread
                    // never exits.
                    e.printStackTrace();
                }
            }
        }
    }

}
