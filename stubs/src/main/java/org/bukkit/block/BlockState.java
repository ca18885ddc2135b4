// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Block getBlock();
    Material getType();
}
