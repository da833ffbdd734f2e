/*
 * Keeps a route type, an optional range name and a list of SecureRouteInfoItem entries, which
 * callers fill through the list returned by getRoutes.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

import java.util.ArrayList;

public class SecureRouteInfo {
	
	private int    mSecureRouteType;
	private String mRouteRangeName;
	private ArrayList<SecureRouteInfoItem>  mRoutes;
	
	public void clearData() {
		mRoutes.clear();
	}
	
	public SecureRouteInfo() {
		
		mRoutes = new ArrayList<SecureRouteInfoItem>();
	}
	
	/**
	 * The range name is logged only for types 1 and 2; any other type, such as 0, logs the type
	 * and then each item.
	 */
	public void printSecureRouteInfo() {
		
		LogManager.writeDebugLog( new StringBuilder("   SecureRouteType:").append(mSecureRouteType).toString() );
		
		if ( mSecureRouteType == 1 || mSecureRouteType == 2) {
			LogManager.writeDebugLog( new StringBuilder("              name:").append(mRouteRangeName).toString() );
		}
		
		for ( SecureRouteInfoItem item:mRoutes) {
			item.printItem();
		}
	}
	
	public void setSecureRouteType( int type ) {
		mSecureRouteType = type;
	}
	
	public void setRouteRangeName( String name ) {
		mRouteRangeName = name;
	}
	
	public int getSecureRouteType() {
		return mSecureRouteType;
	}
	
	public String getRouteRangeName() {
		return mRouteRangeName;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<SecureRouteInfoItem> getRoutes() {
		return mRoutes;
	}

}
