// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
