/*
 * Wraps a single address string that can be set, read and written to the debug log.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

public class TcpUdpAddrInfo {
	
	private String addr;
	
	public void printInfo() {
		LogManager.writeDebugLog( new StringBuilder("--------->  addr:").append(addr).toString() );
	}
	
	public void setAddr( String add ) {
		addr = add;
	}
	
	public String getAddr() {
		return addr;
	}

}
