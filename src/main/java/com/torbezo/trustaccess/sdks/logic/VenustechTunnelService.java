/*
 * Runs a VPN service whose worker thread waits for connect and disconnect requests, which the
 * static start and stop helpers send as intents, and turns them into native tunnel calls.
 * onStartCommand, onRevoke and onDestroy only record the request (the next profile, a tunnel name
 * and a pair of update flags) under the service's own monitor and wake the worker. The worker
 * re-initializes the native layer with a fresh BuilderAdapter, which gathers addresses, routes,
 * DNS settings and app limits and later establishes the interface, returning a raw file
 * descriptor. Numeric status codes passed to tunnelUpdateStatus are mapped to tunnel states and
 * errors under a separate lock and refresh the foreground notification.
 */
package com.torbezo.trustaccess.sdks.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torbezo.trustaccess.sdks.VSGService;
import com.torbezo.trustaccess.sdks.IpRange;
import com.torbezo.trustaccess.sdks.data.profile.HostItem;
import com.torbezo.trustaccess.sdks.data.profile.VpnProfile;
import com.torbezo.trustaccess.sdks.RouteSetIterable;
import com.torbezo.trustaccess.sdks.RouteSet;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.sdks.tools.Utils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

public class VenustechTunnelService extends VpnService implements Runnable {
	private static final String TAG = VenustechTunnelService.class.getSimpleName();
	private static final String NOTIFICATION_CHANNEL = "com.torbezo.trustaccess.sdks.logic.VenustechTunnelService.VPN_STATE_NOTIFICATION";
	/**
	 * Guards every call into TunnelStateManager; it is separate from the service monitor that the
	 * worker thread holds during native calls.
	 */
	private final Object mServiceLock = new Object();
	private Class mMainActivity;
	/**
	 * The worker thread running run(); onCreate starts it and onDestroy joins it.
	 */
	private Thread mConnectionHandler;
	private VpnProfile mCurrentProfile;  //<---장비와 연견되어 있는 Profile
	/**
	 * The profile a pending request wants; null means disconnect. Written by setNextProfile and
	 * consumed by run, both under the service monitor.
	 */
	private VpnProfile mNextProfile;

	/**
	 * Set only by onDestroy; run checks it after each wake-up and then exits the loop.
	 */
	private volatile boolean mTerminate;

	private volatile boolean mIsDisconnecting;
	/**
	 * Direction of the latest request: true to connect, false to disconnect. onStartCommand and
	 * onRevoke write it and run reads it to pick a branch.
	 */
	private boolean isConnect = false;
	private TunnelStateManager mTunnelStateManager;
	private String mNotifyTunnelName;
	/**
	 * Last status code from tunnelUpdateStatus; buildNotification picks its text from it.
	 */
	private int mNotifyTunnelStatus;
	private String mTunnelName;
	/**
	 * Two kinds of pending work: a whole-profile update (request with no tunnel name) and a
	 * single-tunnel update (request naming a tunnel). run waits until at least one is set.
	 */
	private volatile boolean mProfileUpdated;
	private volatile boolean mTunnelNameUpdated;
	private int mNotificateID;

	public VSGService mVsgService = VSGService.getInstance();
	/**
	 * Read once when the instance is created, so a later change in VSGService does not affect this
	 * service instance.
	 */
	private boolean mShowNotification = mVsgService.isUseNotificate();
	private String mSessionName;
	private static final String KEY_VPN_SERVICE_IS_CONNECT = "key_VenustechTunnelService_is_connect";
	private static final String KEY_VPN_SERVICE_TUNNEL_NAME= "key_VenustechTunnelService_tunnel_name";

	/**
	 * Status codes passed to tunnelUpdateStatus. Only some are handled there, and the rest reach
	 * its default branch.
	 */
	private final int TS_CONNECTIONNING     = 0x00;
	private final int TS_UNREACHED          = 0x01;
	private final int TS_IKE_CONNECTED      = 0x02;
	private final int TS_IKE_ERROR          = 0x03;
	private final int TS_IKE_DISCONNECTED   = 0x04;
	private final int TS_CONNECTED          = 0x05;
	private final int TS_CHILD_ERROR        = 0x06;
	private final int TS_DISCONNECTED       = 0x07;
	private final int TS_DISCONNECTING      = 0x08;
	private final int TS_DISCONNECTED_SEV_DEL = 0x09;
	private final int TS_GENERIC_ERROR        = 0x0a;
	private final int TS_NO_V4IP_ERROR        = 0x0b;
	private final int TS_NO_V6IP_ERROR        = 0x0c;
	private final int TS_NO_RIGHT        	= 0x0d;

    /**
     * Sends a connect request. The tunnel name travels in the extras: a non-null name brings up
     * that tunnel only, while null reloads the whole profile.
     */
    public static void start(Context context, String tunnelName) {
        Intent intent = new Intent(context, VenustechTunnelService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_VPN_SERVICE_IS_CONNECT, true);
        bundle.putString(KEY_VPN_SERVICE_TUNNEL_NAME, tunnelName);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    /**
     * Sends a disconnect request through startService as well, so onStartCommand handles both
     * directions and only the boolean extra differs.
     */
    public static void stop(Context context, String tunnelName) {
        Intent intent = new Intent(context, VenustechTunnelService.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_VPN_SERVICE_IS_CONNECT, false);
        bundle.putString(KEY_VPN_SERVICE_TUNNEL_NAME, tunnelName);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    public static native boolean checkIpInTunRoute(String ipAddr);

    public native void deinitializeCharon();

    public native void downTunnel(String tunnelname);

    /**
     * In the shown code the argument is always a new BuilderAdapter built in run.
     */
    public native void initializeCharon(Object builderAdapter);

    public native boolean isAlreadyInitializeCharon();

    public native void upAllTunnels();

    public native void upTunnel(String tunnelname);

    public static native void getVirtualFlow(int[] tx, int[] tx_byte,
                                             int[] rx, int[] rx_byte);

    @Override
    public void onCreate() {
        // The worker starts before any command arrives and blocks in wait() until setNextProfile
        // sets a flag.
        mTunnelStateManager = TunnelStateManager.getStateManager();
        mConnectionHandler = new Thread(this);
        mConnectionHandler.start();
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        LogManager.writeDebugLog("VenustechTunnelService onRestroy");
        // mTerminate must be set before the wake-up below. Otherwise the worker could handle the
        // update, go back to wait() and never return, and join would block forever.
        mTerminate = true;
        setNextProfile(null,null);
        try {
            // Blocks the main thread until run returns, so the worker is gone before the service
            // is torn down.
            mConnectionHandler.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onRevoke() {
        LogManager.writeDebugLog("VenustechTunnelService vpn onRevoke");
        // Treated like a whole-profile disconnect: with isConnect false and a null name, run stops
        // the current connection and marks all tunnels DISABLED.
        isConnect = false;
        setNextProfile(null, null);
    }

    /**
     * 네트워크 접속이 필요한 지 체크 그리고,
     * 접속이면 profile 에서 tunnel name으로 설정 된 tunnel 들을 찾아서 일해로 매케니즘 가동시킨다
     * */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Reset on every command, so a null intent or missing extras count as a disconnect
		// request.
		isConnect = false;
        String activityClassName = mVsgService.getNCActivityName();
        if (activityClassName == null) {
            mMainActivity = null;
        } else {
            try {
                mMainActivity = Class.forName(activityClassName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        mSessionName = mVsgService.getNCSessionName();
        mNotificateID = mVsgService.getNCNotificateID();
        String tunnelName = null;
        // getBoolean returns false when the key is absent, so only an explicit true from start()
        // selects the connect branch.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isConnect = bundle.getBoolean(KEY_VPN_SERVICE_IS_CONNECT);
                tunnelName = bundle.getString(KEY_VPN_SERVICE_TUNNEL_NAME,null);
            }
        }
        // A connect request loads VpnProfile.getVpnProfile(); a disconnect passes null, which run
        // reads as "no profile".
        setNextProfile(tunnelName, isConnect ? VpnProfile.getVpnProfile() : null);
        return START_NOT_STICKY;
    }

    private void setNextProfile(String tunnelName, VpnProfile profile) {
        // Same monitor that run waits on, so flag writes and notifyAll cannot slip between the
        // worker's flag check and its wait().
        synchronized (this) {
			this.mNextProfile = profile;
			// A null name marks a whole-profile update; otherwise the name is stored and the
			// single-tunnel flag is set. If several named requests arrive before the worker wakes,
			// only the last name is kept.
			if(tunnelName == null){
            	this.mProfileUpdated = true;
			}
			else {
            	this.mTunnelNameUpdated = true;
				this.mTunnelName = tunnelName;
			}
            // Wakes the worker thread blocked in run's wait().
            notifyAll();
        }
    }

    /**
     * 접속 먼저 disconnected 한다음 접속을 다시 진행한다,
     * IKE stack 을 가동시켜 설정 된 tunnel 들을 tunup 시킨다,
     * */
    @Override
    public void run() {
        while(true){
            // The monitor stays held through the native calls below, so a concurrent
            // setNextProfile from the main thread waits until they return.
            synchronized (this) {
                try {
                    while (mProfileUpdated == false && mTunnelNameUpdated == false) {
                        wait();
                    }

                    // Checked before the flags are handled, so a terminate wake-up returns without
                    // running either branch.
                    if (mTerminate) {
						return;
                    }

					/**
					 * control disconnect
					 * */
                    if(!isConnect){
                    	// A whole-profile update takes precedence. If the single-tunnel flag is
                    	// also set it stays set, so the outer loop runs again at once without
                    	// waiting and handles it next.
                    	if(mProfileUpdated) {
							mProfileUpdated = false;
							stopCurrentConnection();

							// Only a null next profile (the stop, revoke or destroy paths) marks
							// every tunnel DISABLED; break then exits run the same way the earlier
							// return does.
							if (mNextProfile == null) {
								mTunnelStateManager.setAllTunnelState(TunnelStateManager.TunnelState.DISABLED);
								if (mTerminate) {
									break;
								}
							}
						}
						else if(mTunnelNameUpdated){
							// Marks the named tunnel DISCONNECTING before the native call, so
							// listeners see the transition even if downTunnel reports later.
							mTunnelNameUpdated = false;
							setState(mTunnelName, TunnelStateManager.TunnelState.DISCONNECTING,true);
							downTunnel(mTunnelName);
						}

					}
					else {
                    	// A full restart happens when the native layer is not yet initialized or a
                    	// whole profile was requested. A single-tunnel request on a live native
                    	// layer skips this and only calls upTunnel.
                    	if(isAlreadyInitializeCharon() == false || mProfileUpdated){
							stopCurrentConnection();
							mCurrentProfile = mNextProfile;
							mNextProfile = null;
							mIsDisconnecting = false;
							addNotification();
							initializeCharon(new BuilderAdapter(mSessionName));
						}

                    	// After a full restart, startConnection sets the tunnels' start states
                    	// before upAllTunnels brings every configured tunnel up.
                    	if(mProfileUpdated) {
							mProfileUpdated = false;
							startConnection();
							upAllTunnels();
						}
						else if(mTunnelNameUpdated){
							mTunnelNameUpdated = false;
							setState(mTunnelName, TunnelStateManager.TunnelState.CONNECTING,true);
							upTunnel(mTunnelName);
						}
					}
				} catch (InterruptedException ex) {
                    // On interrupt the connection is torn down and every tunnel marked DISABLED,
                    // then the loop continues and waits again.
                    stopCurrentConnection();
                    mTunnelStateManager.setAllTunnelState(TunnelStateManager.TunnelState.DISABLED);
                }
            }
        }
    }


    private void stopCurrentConnection() {
        synchronized (this) {
            // Does nothing when no profile is active. run already holds this monitor when calling
            // here, and Java monitors are reentrant, so this does not deadlock.
            if (mCurrentProfile != null) {
                mTunnelStateManager.setAllTunnelState(TunnelStateManager.TunnelState.DISCONNECTING);
                mIsDisconnecting = true;
				deinitializeCharon();
				mCurrentProfile = null;
				removeNotification();
            }
        }
    }

    /**
     * Passed to initializeCharon in run. Addresses, routes, gateway and policy ranges are
     * collected into mCache, while MTU, DNS servers and search domains go straight to mBuilder;
     * establish applies the cache to the builder.
     */
    public class BuilderAdapter {
        private final String mName;
        private VpnService.Builder mBuilder;
        private RouteCache mCache;
        private RouteCache mEstablishedCache;


        public BuilderAdapter(String name) {
            mName = name;
            // mName must be assigned first because createBuilder reads the field rather than its
            // parameter.
            mBuilder = createBuilder(mName);
            mCache = new RouteCache();
        }

        /**
         * The MTU is cached only after the platform builder accepts it, so a rejected value leaves
         * the cached mtu at its previous value.
         */
        public synchronized boolean setMtu(int mtu) {
            try {
                mBuilder.setMtu(mtu);
                mCache.mtu = mtu;
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * A failed parse (UnknownHostException) is printed and the method still returns true. Only
         * an IllegalArgumentException from IpRange yields false.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                mCache.addresses.add(new IpRange(Utils.parseInetAddress(address), prefixLength));
                return true;
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }

        /**
         * Turns on the policy branch in RouteCache.configureBuilder. Each request starts with a
         * fresh cache, so the flag starts false.
         */
        public synchronized boolean setUsePolicyAccessRestrict(boolean flag) {
            try {
                if(mCache != null)
                	mCache.usePolicyAccessRestrict = flag;
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Ranges given here are removed from the all-address policy set in configureBuilder, so
         * they stay out of the tunnel when the policy flag is on.
         */
        public synchronized boolean addPolicyAccessRestrictRouteByRange(String startAddress, String endAddress, boolean isIpV4) {
            try {
            	if(mCache != null) {
                	try {
                		if (isIpV4)
                			mCache.policyRestrictIncludedRoutes.add(new IpRange(startAddress, endAddress));
                		else
                			mCache.policyRestrictIncludedRoutes6.add(new IpRange(startAddress, endAddress));
                	} catch (UnknownHostException e) {
                		e.printStackTrace();
                	}
            	}
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Ranges given here are added back into the policy set after the included ranges are
         * removed, so they do go through the tunnel.
         */
        public synchronized boolean addPolicyAccessRestrictExcludeRouteByRange(String startAddress, String endAddress, boolean isIpV4) {
            try {
            	if(mCache != null) {
                	try {
                		if (isIpV4)
                			mCache.policyRestrictExcludedRoutes.add(new IpRange(startAddress, endAddress));
                		else
                			mCache.policyRestrictExcludedRoutes6.add(new IpRange(startAddress, endAddress));
                	} catch (UnknownHostException e) {
                		e.printStackTrace();
                	}
            	}
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Adds the start-to-end range to the IPv4 or IPv6 route list, as chosen by the caller's
         * flag. A parse failure is printed and still reports true.
         */
        public synchronized boolean addRouteByRange(String startAddress, String endAddress, boolean isIpV4) {
            try {
            	if(mCache != null) {
                	try {
                		if (isIpV4)
                			mCache.ipv4Routes.add(new IpRange(startAddress, endAddress));
                		else
                			mCache.ipv6Routes.add(new IpRange(startAddress, endAddress));
                	} catch (UnknownHostException e) {
                		e.printStackTrace();
                	}
            	}
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * These ranges are removed from the routes of the same family in configureBuilder before
         * the route set is merged.
         */
        public synchronized boolean addExcludeRouteByRange(String startAddress, String endAddress, boolean isIpV4) {
            try {
            	if(mCache != null) {
                	try {
                		if (isIpV4)
                			mCache.ipv4ExcludedRoutes.add(new IpRange(startAddress, endAddress));
                		else
                			mCache.ipv6ExcludedRoutes.add(new IpRange(startAddress, endAddress));
                	} catch (UnknownHostException e) {
                		e.printStackTrace();
                	}
            	}
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Kept as a string; configureBuilder decides its family by whether it contains ':' and
         * removes a /128 or /32 host route for it.
         */
        public synchronized boolean setGateway(String gateway) {
            mCache.gateway = gateway;
            return true;
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
			try {
                InetAddress ia = Utils.parseInetAddress(address);
                boolean isIpV6 = ia instanceof Inet6Address;
                if(isIpV6){
                    mCache.ipv6Routes.add(new IpRange(Utils.parseInetAddress(address),prefixLength));
                }
                else{
                    mCache.ipv4Routes.add(new IpRange(Utils.parseInetAddress(address),prefixLength));
                }
                return true;
            } catch (UnknownHostException e) {
                e.printStackTrace();
			} catch (IllegalArgumentException ex) {
                return false;
            }
			return true;
        }

        /**
         * Applied to the live builder and not cached, so establishNoDns, which rebuilds only from
         * the cache, leaves it out.
         */
        public synchronized boolean addSearchDomain(String domain) {
            try {
                mBuilder.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Like search domains, DNS servers are not cached, which is why establishNoDns produces an
         * interface without them.
         */
        public synchronized boolean addDnsServer(String address) {
            try {
                mBuilder.addDnsServer(address);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Returns the detached descriptor number of the new interface, or -1 if configuring or
         * establishing throws or the platform returns null. On failure the builder and cache are
         * kept unchanged.
         */
        public synchronized int establish() {

            ParcelFileDescriptor pfd = null;
            try {
                mCache.configureBuilder(mBuilder);
                VpnProfile currentProfile = VpnProfile.getVpnProfile();
                // Each host of the current profile is added as a search domain on top of any set
                // through addSearchDomain.
                for( HostItem item : currentProfile.getHostItemInfos()){
					LogManager.writeDebugLog("add searchDomain:"+item.getHost());
                    mBuilder.addSearchDomain(item.getHost());
                }

                pfd = mBuilder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (pfd == null) {
                return -1;
            }
            // After success the used builder is replaced and the applied cache is kept for
            // establishNoDns, so later calls start from empty settings.
            mBuilder = createBuilder(mName);
            mEstablishedCache = mCache;
            mCache = new RouteCache();
            // detachFd hands ownership of the descriptor to the caller; the ParcelFileDescriptor
            // no longer closes it.
            return pfd.detachFd();
        }

        /**
         * Needs a prior successful establish and returns -1 otherwise. It rebuilds from the last
         * established cache on a throwaway builder, so addresses, routes, app limits and MTU come
         * back but DNS servers and search domains do not.
         */
        public synchronized int establishNoDns() {

            if (mEstablishedCache == null) {
                return -1;
            }
            ParcelFileDescriptor pfd = null;
            try {
                VpnService.Builder newBuilder = createBuilder(mName);
                mEstablishedCache.configureBuilder(newBuilder);
                pfd = newBuilder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (pfd == null) {
                return -1;
            }
            return pfd.detachFd();
        }

        /**
         * Every builder carries the session name and, when an activity class was resolved in
         * onStartCommand, an intent that opens it as the configure intent.
         */
        private VpnService.Builder createBuilder(String name) {
            VpnService.Builder builder = new VpnService.Builder();
            // Uses the mName field, not the name parameter; every call in this class passes mName,
            // so the two match.
            builder.setSession(mName);
            if (mMainActivity != null) {
                Context context = getApplicationContext();
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        new Intent(context, mMainActivity),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setConfigureIntent(pendingIntent);
            }
            return builder;
        }
    }

    /**
     * Update the state for a specific tunnel with the given tunnel name.
     */
    private void setState(String tunnel, TunnelStateManager.TunnelState state, boolean finishFlag) {
        // Serialized with the other TunnelStateManager calls through mServiceLock. Called from run
        // while it holds the service monitor, this lock is always taken after it.
        synchronized (this.mServiceLock) {
			mTunnelStateManager.setTunnelState(tunnel, state, finishFlag);
        }
    }

    private void setError(String tunnel, TunnelStateManager.TunnelErrorState error, boolean finishFlag) {
        synchronized (this.mServiceLock) {
			mTunnelStateManager.setTunnelErrorState(tunnel, error, finishFlag);
        }
    }
    /**
     * Goes through the singleton directly rather than mTunnelStateManager, so it also works before
     * onCreate has stored the manager.
     */
    public void notifyAllTunnelsUnusable() {
        synchronized (this.mServiceLock) {
			TunnelStateManager.getStateManager().setAllTunnelState(TunnelStateManager.TunnelState.DISABLED);
        }
    }

    public void autoStarttunnelsNotifyListeners() {
        synchronized (mServiceLock) {
            TunnelStateManager.getStateManager().notifyAutoStartTunnelsFinishListeners();
        }
    }

	/**
	 * Called from run right before upAllTunnels, so start states are set before any tunnel reports
	 * a status.
	 */
	private void startConnection() {
		synchronized (this.mServiceLock) {
		mTunnelStateManager.setTunnelsStartState();
		}
	}

	private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge and hidden on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "VPN connection state", importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Moves the service to the foreground using the ID read in onStartCommand; run calls this
     * before each native initialization.
     */
    private void addNotification() {
        if (mShowNotification) {
            startForeground(mNotificateID, buildNotification());
        }
    }

    private void removeNotification() {
        if (mShowNotification) {
            stopForeground(true);
        }
    }

    /**
     * The title is the last tunnel name reported to tunnelUpdateStatus; it is null until the first
     * report.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                                                  .setSmallIcon(VSGService.getInstance().getNotificateIcon())
                                                  .setCategory(NotificationCompat.CATEGORY_SERVICE).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		builder.setContentTitle(mNotifyTunnelName);
		int languageType = VSGService.getInstance().getLanguageType();
		// Language type 2 selects the English text and any other value the alternative text. Codes
		// not listed, such as TS_IKE_ERROR, leave the notification without content text.
		switch (mNotifyTunnelStatus){
			case TS_UNREACHED:
				builder.setContentText(languageType == 2? "unreadchable":"网关不可达");
				break;
			case TS_CONNECTED:
				builder.setContentText(languageType == 2? "connected":"已连接");
				break;
			case TS_DISCONNECTED:
			case TS_DISCONNECTED_SEV_DEL:
				builder.setContentText(languageType == 2? "disable":"未连接");
				break;
			case TS_GENERIC_ERROR:
				builder.setContentText(languageType == 2? "generic error":"内部错误");
				break;
		}
        return builder.build();
    }

    /**
     * Posts with the same ID as the foreground notification, so it replaces that notification's
     * content.
     */
    private void showNotification() {
        if (mShowNotification) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(mNotificateID, buildNotification());
        }
    }

    /**
     * The notification is refreshed before the state mapping, so even codes that reach the default
     * branch change the title and status it shows.
     */
    public void tunnelUpdateStatus(String name,int status, boolean finishFlag){
    	LogManager.writeDebugLog("tunnelupdatestatus,tunnelname:"+name+",status:0x"+Integer.toHexString(status));
        mNotifyTunnelName = name;
        mNotifyTunnelStatus = status;
        showNotification();
    	// Example: status 0x05 sets CONNECTED and clears the error to NO_ERROR, while 0x03 records
    	// AUTH_FAILED without changing the state. Codes such as 0x00 or 0x02 reach default, where
    	// they are only logged.
    	switch(status){
            case TS_UNREACHED:
                setState(name, TunnelStateManager.TunnelState.CONNECTTIMEOUT, finishFlag);
                break;

            case TS_IKE_ERROR:
				setError(name,TunnelStateManager.TunnelErrorState.AUTH_FAILED,finishFlag);
                break;
            case TS_CONNECTED:
				setState(name, TunnelStateManager.TunnelState.CONNECTED, finishFlag);
				setError(name,TunnelStateManager.TunnelErrorState.NO_ERROR,finishFlag);
				break;
            case TS_DISCONNECTED:
                setState(name, TunnelStateManager.TunnelState.DISABLED, finishFlag);
    		break;
			case TS_DISCONNECTED_SEV_DEL:
				setState(name, TunnelStateManager.TunnelState.DISABLED, finishFlag);
				break;
    		case TS_GENERIC_ERROR:
    			setError(name,TunnelStateManager.TunnelErrorState.GENERIC_ERROR,finishFlag);
    			break;
    		case TS_NO_V4IP_ERROR:
    			setError(name,TunnelStateManager.TunnelErrorState.TUNNELIPV4VIRTUALIPNOTEXIST,finishFlag);
    			break;
    		case TS_NO_V6IP_ERROR:
				setError(name,TunnelStateManager.TunnelErrorState.TUNNELIPV6VIRTUALIPNOTEXIST,finishFlag);
    			break;
    		default:
    			Log.e(TAG,"Unknown status code received");
    			break;
    	}
    }

    /**
     * Holds the settings that configureBuilder applies. establish keeps the applied cache so
     * establishNoDns can reapply it.
     */
    public class RouteCache {
		public final List<IpRange> addresses;
		public final List<IpRange> ipv4Routes;
		public final List<IpRange> ipv6Routes;

		public String gateway;
		/**
		 * Stays 0 unless setMtu succeeded. configureBuilder passes it to Builder.setMtu, which
		 * rejects values below 1, so establish then returns -1.
		 */
		public int mtu;

		public final List<IpRange> ipv4ExcludedRoutes;
		public final List<IpRange> ipv6ExcludedRoutes;

		public boolean usePolicyAccessRestrict;
		public final List<IpRange> policyRestrictIncludedRoutes;
		public final List<IpRange> policyRestrictIncludedRoutes6;
		public final List<IpRange> policyRestrictExcludedRoutes;
		public final List<IpRange> policyRestrictExcludedRoutes6;

		public RouteCache() {
			this.addresses = new ArrayList<>();
			this.ipv4Routes = new ArrayList<>();
			this.ipv6Routes = new ArrayList<>();

			this.ipv4ExcludedRoutes = new ArrayList<>();
			this.ipv6ExcludedRoutes = new ArrayList<>();

			this.usePolicyAccessRestrict = false;
			this.policyRestrictIncludedRoutes = new ArrayList<>();
			this.policyRestrictIncludedRoutes6 = new ArrayList<>();
			this.policyRestrictExcludedRoutes = new ArrayList<>();
			this.policyRestrictExcludedRoutes6 = new ArrayList<>();

        }

        /**
         * Builds the final route set in order: routes per family minus their exclusions, then
         * optional policy routes, then removal of the gateway host. Each resulting range is added
         * as a route, app limits are applied, and the MTU is set last.
         */
        public void configureBuilder(VpnService.Builder builder) {
            RouteSet addressSet = new RouteSet();
            addressSet.addAll(addresses);
            RouteSetIterable addressRanges = new RouteSetIterable(addressSet);
            RouteSetIterable.RouteSetIterator addressIterator = new RouteSetIterable.RouteSetIterator(addressRanges);

            while (addressIterator.hasNext()) {
                IpRange addressRange = addressIterator.next();
                builder.addAddress(addressRange.getStartAddress(), addressRange.prefixLength);
            }
            // Exclusions are applied per family before merging, so an IPv4 exclusion never touches
            // the IPv6 routes and vice versa.
            RouteSet routeSet = new RouteSet();
            RouteSet v4RouteSet = new RouteSet();
            v4RouteSet.addAll(ipv4Routes);
            for(IpRange range : ipv4ExcludedRoutes){
                v4RouteSet.remove(range);
            }

            RouteSet v6RouteSet = new RouteSet();
            v6RouteSet.addAll(ipv6Routes);
            for(IpRange range : ipv6ExcludedRoutes){
                v6RouteSet.remove(range);
            }

            routeSet.addAll(v4RouteSet);
            routeSet.addAll(v6RouteSet);

            if(usePolicyAccessRestrict){
                // everything except the restricted ranges goes through the tunnel
                RouteSet policyRoutSet = new RouteSet();
                try
                {
                    policyRoutSet.add(new IpRange(Utils.parseInetAddress("0.0.0.0").getAddress(), 0));
                    policyRoutSet.add(new IpRange(Utils.parseInetAddress("::").getAddress(), 0));


                    // The policy set starts as both whole address families; removing the included
                    // ranges and then re-adding the excluded ones means an excluded range inside
                    // an included one ends up routed.
                    for(IpRange range : policyRestrictIncludedRoutes){
                        policyRoutSet.remove(range);
                    }

                    for(IpRange range : policyRestrictIncludedRoutes6){
                        policyRoutSet.remove(range);
                    }

                    for(IpRange range : policyRestrictExcludedRoutes){
                        policyRoutSet.add(range);
                    }

                    for(IpRange range : policyRestrictExcludedRoutes6){
                        policyRoutSet.add(range);
                    }

                    // Policy routes are merged after the plain route exclusions, so a range
                    // excluded earlier can return through the policy set.
                    routeSet.addAll(policyRoutSet);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

            }

            // the gateway itself must not be routed through the tunnel
            try {
                // Runs after all routes are merged, so the gateway's own address stays off the
                // tunnel even when a default or policy route covers it.
                if(gateway != null) {
                    if(gateway.contains(":"))
                        routeSet.remove(new IpRange(Utils.parseInetAddress(gateway).getAddress(),128));
                    else
                        routeSet.remove(new IpRange(Utils.parseInetAddress(gateway).getAddress(),32));
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            RouteSetIterable routes = new RouteSetIterable(routeSet);
            RouteSetIterable.RouteSetIterator it = new RouteSetIterable.RouteSetIterator(routes);

            // Each remaining range is logged, then added unless its start address is a loopback
            // address.
            while (it.hasNext()) {
                IpRange range = it.next();
                try {
                    LogManager.writeDebugLog(" nc route:"+range);
                    if(range.getStartAddress().isLoopbackAddress()) continue;
                    // default routes are split into two halves
                    if(range.equals(new IpRange(Utils.parseInetAddress("0.0.0.0").getAddress(), 0)))
                    {
                        builder.addRoute("0.0.0.0", 1);
                        builder.addRoute("128.0.0.0", 1);
                    }
                    else if (range.equals(new IpRange(Utils.parseInetAddress("::").getAddress(), 0)))
                    {
                        builder.addRoute("::", 1);
                        builder.addRoute("8000::", 1);
                    }
                    else
                    {
                        builder.addRoute(range.getStartAddress(), range.prefixLength);
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            // Per-app limits need API 21, so older devices route all apps through the tunnel.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                SortedSet<String> limitedApps =  VSGService.getInstance().getNcTunnelLimitedAppList();
                int type = VSGService.getInstance().getNcTunnelLimitedAppType();

                // Type 1 allows only the listed apps and type 2 keeps them out. Any other value
                // adds no app limits, and a single builder never receives both kinds, which the
                // platform does not allow.
                switch (type) {
                case 1: {
                    for (String packageName : limitedApps) {
                        try {
                            builder.addAllowedApplication(packageName);
                        }
                        catch(PackageManager.NameNotFoundException e)
                        {}
                    }
                }
                    break;
                case 2: {
                    for (String packageName : limitedApps) {
                        try {
                            builder.addDisallowedApplication(packageName);
                        }
                        catch(PackageManager.NameNotFoundException e)
                        {}
                    }
                }
                    break;
                }
            }
            // Set last, after routes and app limits, from the cached value described on the mtu
            // field.
            builder.setMtu(mtu);
        }
    }

}
