/*
 * Describes one set of negotiation parameters, a lifetime and five algorithm names, that
 * NcTunnelInfo keeps twice, once for IKE and once for IPsec.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

public class Transform {
	private int    mLifetime;
	private String mEnc;
	private String mHash;
	private String mDh;
	private String mPfs;
	private String mAuth;
	
	/**
	 * Copies all six fields from src to dst and does not read or change the object it is called on
	 * unless that object is one of the arguments; the strings are shared, not duplicated.
	 */
	public void copyTransform( Transform dst, Transform src ) {
		dst.mLifetime = src.mLifetime;
		dst.mEnc = src.mEnc;
		dst.mHash = src.mHash;
		dst.mDh = src.mDh;
		dst.mPfs = src.mPfs;
		dst.mAuth = src.mAuth;
	}
	
	public boolean isTransformUseSm1() {
		// The match is exact and case-sensitive, so sm1 gives false, and a null name gives false
		// instead of throwing.
		if ( mEnc != null && mEnc.equals("SM1") ) {
			return true;
		}
		
		return false;
	}
	
	public void printTransform() {
		
		LogManager.writeDebugLog( new StringBuilder("lifetime=").append(mLifetime)
				                                   .append("  enc=").append(mEnc)
				                                   .append("  hash=").append(mHash)
				                                   .append("  dh=").append(mDh)
				                                   .append("  pfs=").append(mPfs)
				                                   .append("  auth=").append(mAuth).toString() );
	}
	
	public void setLifetime( int lifetime ) {
		mLifetime = lifetime;
	}
	
	public void setEnc( String algorithm ) {
		mEnc = algorithm;
	}
	
	public void setHash( String algorithm ) {
		mHash = algorithm;
	}
	
	public void setDh( String algorithm ) {
		mDh = algorithm;
	}
	
	public void setPfs( String algorithm ) {
		mPfs = algorithm;
	}
	
	public void setAuth( String algorithm ) {
		mAuth = algorithm;
	}
	
	public int getLifetime() {
		return mLifetime;
	}
	
	public String getEnc() {
		return mEnc;
	}
	
	public String getHash() {
		return mHash;
	}
	
	public String getDh() {
		return mDh;
	}
	
	public String getPfs() {
		return mPfs;
	}
	
	public String getAuth() {
		return mAuth;
	}
}
