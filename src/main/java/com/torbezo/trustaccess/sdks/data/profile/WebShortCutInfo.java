/*
 * Stores a shortcut's name and path; WebResourceInfo turns each one into its own resource entry,
 * using the path as the URI and the name in the label.
 */
package com.torbezo.trustaccess.sdks.data.profile;

import com.torbezo.trustaccess.sdks.tools.LogManager;

public class WebShortCutInfo {
	private String mName;
	private String mPath;
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public void printWebShortCutInfo() {
		LogManager.writeDebugLog("--------->  name:" + mName + "--------->  path:" + mPath);
	}

}
