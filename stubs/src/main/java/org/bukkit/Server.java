// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only part of Bukkit's Server; for example getPlayer(String) is absent, so
 * getPlayerExact is the only lookup by name.
 */
public interface Server {
    Logger getLogger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer[] getOfflinePlayers();
    List<World> getWorlds();
    World getWorld(UUID id);
    BanList getBanList(BanList.Type type);
    @Deprecated
    UnsafeValues getUnsafe();
    ItemFactory getItemFactory();
    BlockData createBlockData(String data);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Messenger getMessenger();
    Inventory createInventory(InventoryHolder owner, int size, String title);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    PluginCommand getPluginCommand(String name);
}
