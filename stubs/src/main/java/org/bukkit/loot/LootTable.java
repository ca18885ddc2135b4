// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.loot;

/** A loot table; only its presence matters here. */
public interface LootTable {
}
