// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.permissions;

/** A declared permission and its default. */
public class Permission {

    private final String name;
    private PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public void setDefault(PermissionDefault value) {
        this.defaultValue = value;
    }
}
