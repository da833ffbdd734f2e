/*
 * Holds one tunnel's settings as a mutable bean: plain scalar fields filled through setters, two
 * Transform objects for the IKE and IPsec proposals, a SecureRouteInfo route list, and the runtime
 * TunnelState and TunnelErrorState. The constructor creates all three nested objects, so callers
 * configure IKE and IPsec by calling setters on the objects returned from getIke and getIpsec.
 * Route data can be edited in place or replaced through setSecureRouteInfo, and printing delegates
 * to each nested object's own print method.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.logic.TunnelStateManager;
import com.torbezo.trustaccess.sdks.tools.LogManager;

public class NcTunnelInfo {
	
	private int     family;
	private int     authority;
	private int     mStatus;
	private boolean mDisplay;
	private String  cmd;
	private String  mMode;
	private String  mPrekey;
	private String  mDpddelay;
	private String  mDpdtimeout;
	private boolean mIncluded;
	
	private Transform          mIke;
	private Transform          mIpsec;
	private SecureRouteInfo    mSecureRouteInfo;
	
	/**
	 * Starts as DISABLED with NO_ERROR and is changed only through the setters; this class never
	 * moves between states by itself.
	 */
	private TunnelStateManager.TunnelState        mTunnelState;
	private TunnelStateManager.TunnelErrorState   mTunnelErrorState;
	/**
	 * Defaults to 1 from the constructor rather than 0.
	 */
	private int                mIconId;
	
    private int    negotiate_mode;
	private String mName;
	
	/**
	 * Empties the route list in place and leaves every other field as it is; it dereferences
	 * mSecureRouteInfo, so it throws NullPointerException if setSecureRouteInfo was last given
	 * null.
	 */
	public void clearData() {
		mSecureRouteInfo.clearData();
	}
	
	public NcTunnelInfo() {
		
		mTunnelState = TunnelStateManager.TunnelState.DISABLED;
		mTunnelErrorState = TunnelStateManager.TunnelErrorState.NO_ERROR;
		
		mIconId = 1;
		// Creating the nested objects here lets getIke, getIpsec and getSecureRouteInfo return
		// usable objects before any setter has filled them.
		mSecureRouteInfo = new SecureRouteInfo();
		mIke = new Transform();
		mIpsec = new Transform();
	}
	
	/**
	 * True when either side's encryption name is exactly SM1, for example IKE enc AES with IPsec
	 * enc SM1 gives true, while both names null gives false.
	 */
	public boolean isNcTunnelInfoUseSm1() {
		if ( mIke.isTransformUseSm1() || mIpsec.isTransformUseSm1() ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Writes debug lines in a fixed order: the scalars first, then the IKE, IPsec and route
	 * sections, each printed by its own object.
	 */
	public void printNcTunnelInfo() {
		LogManager.writeDebugLog( new StringBuilder("--------->Tunnel name:").append(mName).append("--------->    negotiate_mode:")
				                                      .append( negotiate_mode).toString() );
		LogManager.writeDebugLog( "--------->       family:"+family );
		LogManager.writeDebugLog( "--------->   authority:"+authority );
		LogManager.writeDebugLog( "--------->    Status:"+mStatus );
		LogManager.writeDebugLog( "--------->    Dislay:"+mDisplay );
		LogManager.writeDebugLog( new StringBuilder().append("--------->    Cmd:").append(cmd)
				.append("--------->       Mode:").append(mMode).append("--------->     Prekey:").append(mPrekey).append("--------->  Dpd delay:").append(mDpddelay)
				.append("--------->  Dpd delay:").append(mDpdtimeout).toString() );
		
		LogManager.writeDebugLog( "--------->        IKE:" );
		mIke.printTransform();
		
		LogManager.writeDebugLog( "--------->      IPSEC:" );
		mIpsec.printTransform();
		
		LogManager.writeDebugLog( "--------->SecureRoute:" );
		mSecureRouteInfo.printSecureRouteInfo();
	}
	
	public void setIconId( int iconId ) {
		mIconId = iconId;
	}
	
	public void setTunnelState( TunnelStateManager.TunnelState tunnelState ) {
		mTunnelState = tunnelState;
	}
	
	public void setTunnelErrorState( TunnelStateManager.TunnelErrorState tunnelErrorState ) {
		mTunnelErrorState = tunnelErrorState;
	}
	
	public void setFamliy( int family ) {
		this.family = family;
	}
	
	public void setAuthority( int auth ) {
		authority = auth;
	}
	
	public void setNegotiateMode( int mode ) {
		negotiate_mode = mode;
	}
	
	public void setName( String name ) {
		mName = name;
	}
	
	public void setStatus( int status ) {
		mStatus = status;
	}
	
	public void setDisplay( boolean display ) {
		mDisplay = display;
	}
	
	public void setCmd( String cmdVal ) {
		cmd = cmdVal;
	}
	
	public void setMode( String modVal ) {
		mMode = modVal;
	}
	
	public void setPrekey( String preVal ) {
		mPrekey = preVal;
	}
	
	public void setDpddelay( String delay ) {
		mDpddelay = delay;
	}
	
	public void setDpdtimeout( String timeout ) {
		mDpdtimeout = timeout;
	}
	
	/**
	 * Replaces the object built in the constructor; the argument is stored by reference, so later
	 * changes made by the caller show here.
	 */
	public void setSecureRouteInfo( SecureRouteInfo info ) {
		mSecureRouteInfo = info;
	}
	
	public void setIncluded( boolean included ) {
		mIncluded = included;
	}
	
	public boolean isIncluded() {
		return mIncluded;
	}
	
	public int getFamliy() {
		return family;
	}
	
	public int getAuthority() {
		return authority;
	}
	
	public int getNegotiateMode() {
		return negotiate_mode;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public boolean isDisplay() {
		return mDisplay;
	}
	
	public String getCmd() {
		return cmd;
	}
	
	public String getMode() {
		return mMode;
	}
	
	public String getPrekey() {
		return mPrekey;
	}
	
	public String getDpddelay() {
		return mDpddelay;
	}
	
	public String getDpdtimeout() {
		return mDpdtimeout;
	}
	
	public TunnelStateManager.TunnelState getTunnelState() {
		return mTunnelState;
	}
	
	public SecureRouteInfo getSecureRouteInfo() {
		return mSecureRouteInfo;
	}
	
	public Transform getIke() {
		return mIke;
	}
	
	public Transform getIpsec() {
		return mIpsec;
	}
	
	public TunnelStateManager.TunnelErrorState getTunnelErrorState() {
		return mTunnelErrorState;
	}
	
	public int getIconId() {
		return mIconId;
	}

}
