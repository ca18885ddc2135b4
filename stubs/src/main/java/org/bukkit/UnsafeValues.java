// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

/** Internal values of the server. */
@Deprecated
public interface UnsafeValues {
    int getDataVersion();
}
