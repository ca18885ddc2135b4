// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

import java.io.File;
import java.util.UUID;

import org.bukkit.block.Block;

public interface World {
    String getName();
    UUID getUID();
    int getMinHeight();
    int getHighestBlockYAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    Block getBlockAt(int x, int y, int z);
    File getWorldFolder();
}
