/*
 * Holds one web resource: its address, URI, protocol and port, SSO credentials, display and
 * permission values, and a list of shortcut paths beneath it. Fields are filled through setters,
 * and isWebResourceValid combines authority, status and display to decide whether the entry
 * counts. addShortCutInfoToVpnProfileWebResource turns each shortcut of a given resource into its
 * own entry, marked as a group shortcut, on the shared VpnProfile list.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.util.ArrayList;

public class WebResourceInfo {
	private String mName;
	private String mAddr;
	private String mMapid;
	private String mIcon;
	private int mDisplay;
	private String mUri;
	private String mProtocol;
	private int mPort;
	private String mSsoName;
	private String mSsoPwd;
	private String mNotice;
	private int mSsoType;
	private int mSsoModifiable;
	private int mStatus;
	/**
	 * Starts at 1, unlike the other int fields, so an entry whose icon id is never set still reads
	 * 1.
	 */
	private int mIconId = 1;
	private int mAuthority;
	private boolean mIsGroupShortCutResource;
	
	private boolean mIsShortCutExist;
	
	
	/**
	 * Created with the object, so it is never null and shortcuts can be added at once.
	 */
	private ArrayList<WebShortCutInfo>  mWebShortCut = new ArrayList<WebShortCutInfo>();
	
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

	public String getProtocol() {
		return mProtocol;
	}

	public void setProtocol(String protocol) {
		mProtocol = protocol;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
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

	public String getNotice() {
		return mNotice;
	}

	public void setNotice(String notice) {
		mNotice = notice;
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

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}
	
	public int getIconId() {
		return mIconId;
	}
	
	public void setIconId(int iconId) {
		mIconId = iconId;
	}
	
	public int getAuthority() {
		return mAuthority;
	}



	public void setAuthority(int authority) {
		mAuthority = authority;
	}

	
	
	/**
	 * Returns the list itself rather than a copy, so a caller's changes show up in this entry.
	 */
	public ArrayList<WebShortCutInfo> getWebShortCut() {
		return mWebShortCut;
	}

	public void addWebShortCut(WebShortCutInfo webShortCut) {
		mWebShortCut.add(webShortCut);
	}
	
	/**
	 * Empties only the shortcut list; every other field keeps its value.
	 */
	public void clearData() {
		mWebShortCut.clear();
	}

	/**
	 * All three must hold, e.g. authority 1, status 1 and display 0 gives false.
	 */
	public boolean isWebResourceValid() {
		return (getAuthority() == 1) && (getStatus() == 1) && (getDisplay() != 0);
	}
	
	
	public boolean isShortCutExist() {
		return mIsShortCutExist;
	}

	public void setIsShortCutExist(boolean mIsExisted) {
		this.mIsShortCutExist = mIsExisted;
	}

	
	
	public boolean isGroupShortCutResource() {
		return mIsGroupShortCutResource;
	}

	public void setIsGroupShortCutResource(boolean mIsGroupShortCutResource) {
		this.mIsGroupShortCutResource = mIsGroupShortCutResource;
	}

	/**
	 * Reads only the passed resource, not this instance; each of its shortcuts adds one new entry
	 * to the VpnProfile list, so an empty list adds nothing and a repeated call adds the same
	 * entries again.
	 */
	public void addShortCutInfoToVpnProfileWebResource(WebResourceInfo webResourceInfo, String rscName, String rscMapid) {
		ArrayList<WebShortCutInfo> shortCutInfos = webResourceInfo.getWebShortCut();
		for (int i = 0;i < shortCutInfos.size(); i++) {
			WebResourceInfo resourceInfo = new WebResourceInfo();
			resourceInfo.setMapid(rscMapid);
			//添加快捷短链详细地址
			resourceInfo.setUri(shortCutInfos.get(i).getPath());
			// The shortcut name is followed by the parent name in brackets, e.g. "Mail" under
			// "Portal" becomes "Mail(Portal)".
			resourceInfo.setName(shortCutInfos.get(i).getName()+"("+rscName+")");
			// Copying these three makes isWebResourceValid give the new entry its parent's result;
			// address, port and SSO values are not copied.
			resourceInfo.setAuthority(webResourceInfo.getAuthority());
			resourceInfo.setStatus(webResourceInfo.getStatus());
			resourceInfo.setDisplay(webResourceInfo.getDisplay());
			//设置为短链的标识
			resourceInfo.setIsGroupShortCutResource(true);
			VpnProfile.getVpnProfile().getWebResourceInfos().add(resourceInfo);
		}
	}
	
	/**
	 * Logs this entry's main fields without SSO values, then has each shortcut print itself.
	 */
	public void printWebResourceInfo() {
		LogManager.writeDebugLog("--------->  name:" + mName + "--------->  addr:" + mAddr
				+ "--------->  mapid:" + mMapid + "--------->  url:" + mUri + "--------->  status:" + mStatus);
		LogManager.writeDebugLog("--------->  authority:" + mAuthority);
		int shortCutSize = mWebShortCut.size();
		for (int i=0; i<shortCutSize; i++) {
			WebShortCutInfo webShortCutInfo = mWebShortCut.get(i);
			webShortCutInfo.printWebShortCutInfo();
		}
	}

}
