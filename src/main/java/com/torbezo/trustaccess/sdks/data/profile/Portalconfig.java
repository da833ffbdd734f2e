/*
 * Stores two login-method flags and two portal text strings, with helpers that reset both flags
 * together to 0 or set both to 1.
 */
package com.torbezo.trustaccess.sdks.data.profile;

public class Portalconfig {
	
	private int    passwordState;
	private int    certState;
	
	private String portalcustomNoticeContent;
	private String portalcustomCopyRightInfo;
	
	public void setPasswordState( int state ) {
		passwordState = state;
	}
	
	public void setCertState( int state ) {
		certState = state;
	}
	
	public int getPasswordState() {
		return passwordState;
	}
	
	public int getCertState() {
		return certState;
	}
	
	public void setPortalcustomNoticeContent( String content ) {
		portalcustomNoticeContent = content;
	}
	
	public void setPortalcustomCopyRightInfo( String info ) {
		portalcustomCopyRightInfo = info;
	}
	
	public String getPortalcustomNoticeContent() {
		return portalcustomNoticeContent;
	}
	
	public String getPortalcustomCopyRightInfo() {
		return portalcustomCopyRightInfo;
	}
	
	/**
	 * Both flags at 0 is also the state of a new object before any setter runs.
	 */
	public void clearLoginMethod() {
		
		passwordState = 0;
		certState = 0;
	}
	
	/**
	 * Sets both flags to 1 in one step; the two text fields are left unchanged.
	 */
	public void setDefaultLoginMethod() {
		passwordState = 1;
		certState = 1;
	}
}
