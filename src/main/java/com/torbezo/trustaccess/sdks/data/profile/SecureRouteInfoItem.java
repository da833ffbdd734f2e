/*
 * Pairs an address string with an exclude string, both set by the constructor and changeable
 * later, and logs them on one debug line.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

public class SecureRouteInfoItem {
	
	private String addr;
	private String exclude;
	
	public SecureRouteInfoItem( String inAddr, String inExclude ) {
		addr = inAddr;
		exclude = inExclude;
	}
	
	/**
	 * Null fields print as the text null through StringBuilder.append.
	 */
	public void printItem() {
		
		LogManager.writeDebugLog( new StringBuilder("addr=").append(addr)
				                                   .append("  exclude=").append(exclude)
				                                   .toString() );
	}
	
	public void setAddr( String inAddr ) {
		addr = inAddr;
	}
	
	public void setExclude( String inExclude ) {
		exclude = inExclude;
	}
	
	public String getAddr() {
		return addr;
	}
	
	public String getExclude() {
		return exclude;
	}

}
