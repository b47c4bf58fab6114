/*
 * Holds the permission name plus the title and rationale text for a permission request dialog.
 * These are filled by the three-argument constructor, or by setters after the empty one, and
 * validate insists that all three are present.
 */
package com.velledex.common.config;

public class PermissionRequestDialogConfig implements MoboConfigBase {
    
    private static final long serialVersionUID = -1626312582338954645L;

    private String permission;
    private String permissionRequestDialogTitle;
    private String permissionRequestDialogRationale;

    /**
     * Leaves all three fields null, so validate fails until each of them is set.
     */
    public PermissionRequestDialogConfig() {
        
    }
    
    @Override
    public void validate() throws IllegalArgumentException {
        // Checked in the order permission, title, rationale, and only the first missing value is
        // reported, each as IllegalStateException. Only null is rejected; any non-null string,
        // however short, passes.
        if (permission == null) {
            throw new IllegalStateException("Missing permission");
        }
        else if(permissionRequestDialogTitle == null) {
            throw new IllegalStateException("Missing permission request dialog title");
        }
        else if (permissionRequestDialogRationale == null) {
            throw new IllegalStateException("Missing permission request dialog rationale");
        }
    }

    public String getPermission() {
        return permission;
    }    
    
    public String getPermissionRequestDialogRationale() {
        return permissionRequestDialogRationale;
    }

    public String getPermissionRequestDialogTitle() {
        return permissionRequestDialogTitle;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public void setPermissionRequestDialogRationale(String permissionRequestDialogRationale) {
        this.permissionRequestDialogRationale = permissionRequestDialogRationale;
    }

    public void setPermissionRequestDialogTitle(String permissionRequestDialogTitle) {
        this.permissionRequestDialogTitle = permissionRequestDialogTitle;
    }
    
    public PermissionRequestDialogConfig(String permission, String permissionRequestDialogTitle, String permissionRequestDialogRationale) {
        this.permission = permission;
        this.permissionRequestDialogTitle = permissionRequestDialogTitle;
        this.permissionRequestDialogRationale = permissionRequestDialogRationale;
    }
}
