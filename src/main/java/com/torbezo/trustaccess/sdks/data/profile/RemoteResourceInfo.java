/*
 * Describes one remote resource by name, map id, status and authority, with a list of CsAddrInfo
 * entries that is logged after its own fields.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.util.ArrayList;

public class RemoteResourceInfo {
	
	private String mName;
	private String mMapid;
	private int    status;
	private int    authority;
	
	/**
	 * Public and also returned by getCsAddrInfos without copying, so outside code can change the
	 * list directly.
	 */
	public ArrayList<CsAddrInfo>        csAddrInfos;
	
	public RemoteResourceInfo() {
		
		csAddrInfos = new ArrayList<CsAddrInfo>();
	}
	
	public void printResourceInfo() {
		
		LogManager.writeDebugLog( new StringBuilder("--------->  name:").append(mName).append("--------->  mapid:").append(mMapid)
				.append("--------->  status:").append(status).toString() );
		LogManager.writeDebugLog( "--------->  authority:"+authority );
		
		for ( CsAddrInfo info:csAddrInfos) {
			info.printResourceInfo();
		}
	}
	
	/**
	 * Both values must be exactly 1; for example authority 1 with status 2 gives false.
	 */
	public boolean isValid() {
		
		if ( ( authority == 1 ) && ( status == 1 )) {
			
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
	
	public void setStatus( int st ) {
		status = st;
	}
	
	public void setAuthority( int auth ) {
		authority = auth;
	}
	
	/**
	 * Appends in call order and keeps duplicates and nulls; a null entry would throw when
	 * printResourceInfo calls it.
	 */
	public void addCsAddrInfo( CsAddrInfo csAddrInfo ) {
		csAddrInfos.add(csAddrInfo);
	}
	
	public String getName() {
		return mName;
	}
	
	public String getMapid() {
		return mMapid;
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getAuthority() {
		return authority;
	}
	
	public ArrayList<CsAddrInfo> getCsAddrInfos() {
		return csAddrInfos;
	}

}
