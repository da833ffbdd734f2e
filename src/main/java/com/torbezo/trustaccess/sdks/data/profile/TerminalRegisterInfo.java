/*
 * Holds one registration field's name, type, input count, value and required marker, all fixed by
 * the constructor since the class has no setters.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

public class TerminalRegisterInfo {
	
	private String mName;
	private String mType;
	private String mValue;
	private String mRequired;
	private int    mInputCount;
	
	/**
	 * Arguments are stored as given without checks; required is kept as a string, not parsed into
	 * a boolean.
	 */
	public TerminalRegisterInfo( String name, String type, int inputCount, String value, String requried ) {
		
		mName = name;
		mType = type;
		mInputCount = inputCount;
		mValue = value;
		mRequired = requried;
		
	}
	
	public void printInfo() {
		
		LogManager.writeDebugLog( new StringBuilder("name=").append(mName).append("  type=").append(mType)
				                                   .append(" inputcount=").append(mInputCount).append(" value=").append(mValue)
				                                   .append(" required=").append(mRequired).toString() );
	}
	
	public String getName() {
		return mName;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getValue() {
		return mValue;
	}
	
	public String getRequired() {
		return mRequired;
	}
	
	public int getInputCount() {
		return mInputCount;
	}

}
