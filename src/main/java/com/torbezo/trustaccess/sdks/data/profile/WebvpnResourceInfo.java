/*
 * Holds one web VPN resource: address, mapid, URI, icon, SSO name, password and settings, plus
 * display, status and authority values. It is a plain holder filled through setters and, unlike
 * WebResourceInfo, has no protocol, port or shortcut list. webvpnResourceValid applies the same
 * three-value test as WebResourceInfo, and the print method writes most fields to the debug log.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

public class WebvpnResourceInfo {

	private String mName;
	private String mAddr;
	private String mMapid;
	private String mIcon;
	private int mDisplay;
	private String mUri;
	private int mSsoType;
	private int mSsoModifiable;
	private String mSsoName;
	private String mSsoPwd;
	private int mStatus;
	private int mAuthority;
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getAddr() {
		return mAddr;
	}
	
	public void setAddr(String addr) {
		mAddr = addr;
	}
	
	public String getMapid() {
		return mMapid;
	}
	
	public void setMapid(String mapid) {
		mMapid = mapid;
	}
	
	public String getIcon() {
		return mIcon;
	}
	
	public void setIcon(String icon) {
		mIcon = icon;
	}
	
	public int getDisplay() {
		return mDisplay;
	}
	
	public void setDisplay(int mDisplay) {
		this.mDisplay = mDisplay;
	}

	public String getUri() {
		return mUri;
	}

	public void setUri(String uri) {
		mUri = uri;
	}

	public int getSsoType() {
		return mSsoType;
	}

	public void setSsoType(int ssoType) {
		mSsoType = ssoType;
	}

	public int getSsoModifiable() {
		return mSsoModifiable;
	}

	public void setSsoModifiable(int ssoModifiable) {
		mSsoModifiable = ssoModifiable;
	}

	public String getSsoName() {
		return mSsoName;
	}

	public void setSsoName(String ssoName) {
		mSsoName = ssoName;
	}
	
	public String getSsoPwd() {
		return mSsoPwd;
	}

	public void setSsoPwd(String ssoPwd) {
		mSsoPwd = ssoPwd;
	}
	
	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public int getAuthority() {
		return mAuthority;
	}

	public void setAuthority(int authority) {
		mAuthority = authority;
	}
	
	/**
	 * Authority and status must both equal 1 and display must be nonzero; authority 1 with status
	 * 2 gives false.
	 */
	public boolean webvpnResourceValid() {
		return (getAuthority() == 1) && (getStatus() == 1) && (getDisplay() != 0);
	} 
	
	/**
	 * Spreads the entry over five debug lines; the password slot shows asterisks when a password
	 * is set and null when none is, so only its presence shows.
	 */
	public void printWebvpnResourceInfo() {
		LogManager.writeDebugLog("--------->  name:" + mName + "--------->  display:" + mDisplay);
		LogManager.writeDebugLog("--------->  addr:" + mAddr + "--------->  mapid:" + mMapid + "--------->  uri:" + mUri + "--------->  status:" + mStatus);
		LogManager.writeDebugLog("--------->  sso_type:" + mSsoType);
		LogManager.writeDebugLog("--------->  sso_modifiable:" + mSsoModifiable);
		// the password itself is never written to the log
		LogManager.writeDebugLog("--------->  sso_name:" + mSsoName + "--------->  sso_pwd:" + (mSsoPwd != null ? "******" : null) + "--------->  authority:" + mAuthority);
	}
}
