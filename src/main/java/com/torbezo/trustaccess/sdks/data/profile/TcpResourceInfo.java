/*
 * Records one TCP or UDP resource: identifying strings, single-sign-on name and password fields,
 * display and status flags, and two lists, one of TcpUdpAddrInfo addresses and one of domain name
 * strings. Values arrive one by one through the setters, and the lists grow only through the add
 * methods or through the list objects the getters hand out. isTcpResourceValid applies the same
 * authority-and-status rule as RemoteResourceInfo.isValid, and printResourceInfo logs the main
 * fields followed by each address and domain.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.util.ArrayList;

public class TcpResourceInfo {
	
	private String mName;
	private String mMapid;
	private String mPort;
	private String mProtocol;
	private String mSsoName;
	private String mSsoPwd;
	private String mNotice;
	private String mHttpUrl;
	private String mIcon;
	private String mCmd;
	
	private boolean mDisplay;
	private int     mStatus;
	/**
	 * Compared with 1 in isTcpResourceValid together with mStatus.
	 */
	private int     mAuthofity;  
	private int     mSsoType;
	private int     mSsoModifiable;
	private boolean mIsGroupResource;
	/**
	 * Set only by setIsTcp; nothing in this class reads it except isTcp.
	 */
	private boolean mIsTcp;
	
	private ArrayList<TcpUdpAddrInfo>    tcpUdpAddrInfos;
	private ArrayList<String>            tcpUdpDomainInfos;
	
	public TcpResourceInfo() {
		
		tcpUdpAddrInfos = new ArrayList<TcpUdpAddrInfo>();
		tcpUdpDomainInfos = new ArrayList<String>();
	}
	
	/**
	 * Only the address list is emptied; domain names added through addTcpUdpDomainInfos remain, so
	 * a caller wanting both cleared must also clear getTcpUdpDomainInfos.
	 */
	public void clearData() {
		tcpUdpAddrInfos.clear();
	}
	
	/**
	 * Only name, map id, port, status, authority and the group flag are logged with the lists;
	 * protocol, icon, URL, command and the sign-on fields are not printed.
	 */
	public void printResourceInfo() {
		
		LogManager.writeDebugLog( new StringBuilder("--------->  name:").append(mName).append("--------->  mapid:").append(mMapid).append("--------->  port:").append(mPort).append("--------->  status:").append(mStatus).toString() );
		LogManager.writeDebugLog( "--------->  authority:"+mAuthofity );
		LogManager.writeDebugLog( "--------->  isGroupResource:"+mIsGroupResource );
		
		for ( int i=0;i<tcpUdpAddrInfos.size();i++ ) {
			tcpUdpAddrInfos.get(i).printInfo();
		}
		
		for ( int i=0;i<tcpUdpDomainInfos.size();i++ ) {
			LogManager.writeDebugLog( new StringBuilder("--------->  domainName:").append(tcpUdpDomainInfos.get(i)).toString() );
		}
	}
	
	/**
	 * Reads through the getters; true only when authority and status are both 1, so status 1 with
	 * authority 0 is not valid.
	 */
	public boolean isTcpResourceValid() {
		
		if ( ( getAuthofity() == 1 ) && ( getStatus() == 1 )) {
			return true;
		}else {
			return false;
		}
	}
	
	public void setName( String name ) {
		mName = name;
	}
	
	public void setMapid( String id ) {
		mMapid = id;
	}
	
	public void setPort( String port ) {
		mPort = port;
	}
	
	public void setProtocol( String pro ) {
		mProtocol = pro;
	}
	
	public void setSsoName( String name ) {
		mSsoName = name;
	}
	
	public void setSsoPwd( String pwd ) {
		mSsoPwd = pwd;
	}
	
	public void setNotice( String notice ) {
		mNotice = notice;
	}
	
	public void setDisplay( boolean disp ) {
		mDisplay = disp;
	}
	
	public void setHttpUrl( String url ) {
		mHttpUrl = url;
	}
	
	public void setIcon( String icon ) {
		mIcon = icon;
	}
	
	public void setCmd( String cmd ) {
		mCmd = cmd;
	}
	
	public void setStatus( int stat ) {
		mStatus = stat;
	}
	
	public void setAuthofity( int auth ) {
		mAuthofity = auth;
	}
	
	public void setSsoType( int type ) {
		mSsoType = type;
	}
	
	public void setSsoModifiable( int modifiable ) {
		mSsoModifiable = modifiable;
	}
	
	public void setIsGroupResource( boolean isGroup ) {
		mIsGroupResource = isGroup;
	}
	
	public void setIsTcp( boolean isTcp ) {
		mIsTcp = isTcp;
	}
	
	public void addTcpUdpAddrInfo( TcpUdpAddrInfo tcpUdpAddrInfo ) {
		tcpUdpAddrInfos.add(tcpUdpAddrInfo);
	}
	
	/**
	 * Appends the string as given, keeping duplicates; nothing checks its format.
	 */
	public void addTcpUdpDomainInfos( String tcpUdpDomainInfos ) {
		this.tcpUdpDomainInfos.add(tcpUdpDomainInfos);
	}
	
	public String getName() {
		return mName;
	}
	
	public String getMapid() {
		return mMapid;
	}
	
	public String getPort() {
		return mPort;
	}
	
	public String getProtocol() {
		return mProtocol;
	}
	
	public String getSsoName() {
		return mSsoName;
	}
	
	public String getSsoPwd() {
		return mSsoPwd;
	}
	
	public String getNotice() {
		return mNotice;
	}
	
	public boolean isDisplay() {
		return mDisplay;
	}
	
	public String getHttpUrl() {
		return mHttpUrl;
	}
	
	public String getIcon() {
		return mIcon;
	}
	
	public String getCmd() {
		return mCmd;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public int getAuthofity() {
		return mAuthofity;
	}
	
	public int getSsoType() {
		return mSsoType;
	}
	
	public int getSsoModifiable() {
		return mSsoModifiable;
	}
	
	public boolean isGroupResource() {
		return mIsGroupResource;
	}
	
	public boolean isTcp() {
		return mIsTcp;
	}
	
	/**
	 * Returns the internal list rather than a copy, the same as getTcpUdpDomainInfos.
	 */
	public ArrayList<TcpUdpAddrInfo> getTcpUdpAddrInfo() {
		return tcpUdpAddrInfos;
	}
	
	public ArrayList<String> getTcpUdpDomainInfos() {
		return tcpUdpDomainInfos;
	}

}
