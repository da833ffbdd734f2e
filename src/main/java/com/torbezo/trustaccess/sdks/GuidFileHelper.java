/*
 * Gives the fixed GUID file in the app's files directory, or null when getFilesDir returns null.
 */
package com.torbezo.trustaccess.sdks;

import android.content.Context;

import java.io.File;

/**
 * 保存设备 GUID 的文件（应用私有目录下）。
 */
public class GuidFileHelper {

    public static File getGuidFile(Context context) {
        File dir = context.getFilesDir();
        return dir == null ? null : new File(dir, "GUID_uuid");
    }
}
