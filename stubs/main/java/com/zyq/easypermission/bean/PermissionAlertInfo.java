// Stand-in for com.zyq.easypermission.bean.PermissionAlertInfo of the EasyPermission library
// (not served by any registry): the title and message shown as the rationale of a request.
package com.zyq.easypermission.bean;

public class PermissionAlertInfo {
    private final String title;
    private final String message;

    public PermissionAlertInfo(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
