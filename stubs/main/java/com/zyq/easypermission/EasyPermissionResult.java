// Stand-in for com.zyq.easypermission.EasyPermissionResult of the EasyPermission library
// (not served by any registry): the answer to a request made through EasyPermission.
package com.zyq.easypermission;

import java.util.List;

public abstract class EasyPermissionResult {
    // every permission asked for is granted
    public void onPermissionsAccess(int requestCode) {
    }

    // some permissions were refused
    public void onPermissionsDismiss(int requestCode, List<String> permissions) {
    }

    // some were refused with "don't ask again"; true = handled here, false = offer the app details screen
    public boolean onDismissAsk(int requestCode, List<String> permissions) {
        return false;
    }

    // the app details (or all-files access) screen is about to open
    public void openAppDetails() {
    }
}
