/*
 * Holds app-wide profile state in one lazily created instance. The tunnel flag, gateway address,
 * external key pin and storage-permission flag live only in memory and reset when the process
 * restarts. The float-window, Bluetooth-connect and phone-state permission flags are instead kept
 * through PreferenceKeyConfig under each permission's name.
 */
package com.torbezo.trustaccess.data;

import com.torbezo.trustaccess.logic.TrustAccessApp;
import com.torbezo.trustaccess.tools.PreferenceKeyConfig;

public class TrustaccessProfile {

    private static TrustaccessProfile instance =null;

    private boolean startAllTunnelsAlready;
    private String gatewayAddr;
    private String externalKeypin;
    private boolean externalstoragePermissionChecked = false;

    public static TrustaccessProfile getInstance(){
       if(instance == null){
           instance = new TrustaccessProfile();
       }
       return instance;
    }

    public  boolean startAllTunnelsAlready() {
        return startAllTunnelsAlready;
    }

    public  void setStartAllTunnelsAlready(boolean startAllTunnelsAlready) {
        this.startAllTunnelsAlready = startAllTunnelsAlready;
    }

    public  String getGatewayAddr() {
        return gatewayAddr;
    }

    public  void setGatewayAddr(String gatewayAddr) {
        this.gatewayAddr = gatewayAddr;
    }

    public String getExternalKeypin() {
        return externalKeypin;
    }

    public void setExternalKeypin(String externalKeypin) {
        this.externalKeypin = externalKeypin;
    }

    /**
     * Reports checked when PreferenceKeyConfig says the permission may not be requested again, so
     * the value follows the recorded request time rather than a stored flag.
     */
    public boolean isFloatWindowPermissionChecked() {
        return !PreferenceKeyConfig.checkPermissionMayRequestAgain(TrustAccessApp.getContext(),"android.permission.FLOATWINDOW");
    }

    /**
     * The boolean argument is not read. Every call records a request time for the permission, and
     * the matching getter then depends on that record.
     */
    public void setFloatWindowPermissionChecked(boolean floatWindowPermissionChecked) {
        PreferenceKeyConfig.recordPermissionRequestTime(TrustAccessApp.getContext(),"android.permission.FLOATWINDOW");
    }

    public boolean isExternalstoragePermissionChecked()
    {
        return externalstoragePermissionChecked;
    }

    public void setExternalstoragePermissionChecked(boolean externalstoragePermissionChecked)
    {
        this.externalstoragePermissionChecked = externalstoragePermissionChecked;
    }

    public boolean isBluetoothConnectPermissionChecked() {
        return !PreferenceKeyConfig.checkPermissionMayRequestAgain(TrustAccessApp.getContext(),"android.permission.BLUETOOTH_CONNECT");
    }

    /**
     * Same pattern as the float-window setter: the argument is ignored and a request time is
     * recorded for BLUETOOTH_CONNECT.
     */
    public void setBluetoothConnectPermissionChecked(boolean bluetoothConnectPermissionChecked) {
        PreferenceKeyConfig.recordPermissionRequestTime(TrustAccessApp.getContext(),"android.permission.BLUETOOTH_CONNECT");
    }

    public boolean isReadPhoneStatePermissionChecked() {
        return !PreferenceKeyConfig.checkPermissionMayRequestAgain(TrustAccessApp.getContext(),"android.permission.READ_PHONE_STATE");
    }

    /**
     * Same pattern again: the argument is ignored and a request time is recorded for
     * READ_PHONE_STATE.
     */
    public void setReadPhoneStatePermissionChecked(boolean readPhoneStatePermissionChecked) {
        PreferenceKeyConfig.recordPermissionRequestTime(TrustAccessApp.getContext(),"android.permission.READ_PHONE_STATE");
    }
}
