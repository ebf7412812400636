// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.permissions;

/** Who has a permission nobody was given or denied explicitly. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }
}
