// Stand-in for the Paper server (org.bukkit API): only what xBackup and bStats call.
package org.bukkit.plugin;

/** Which of several providers of a service is used: the highest. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
