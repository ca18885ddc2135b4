// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
