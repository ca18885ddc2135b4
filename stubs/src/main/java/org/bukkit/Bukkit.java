// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.scheduler.BukkitScheduler;

/** The static facade; every call goes to the running {@link Server}. */
public final class Bukkit {
    /**
     * This stub lets the server be replaced or set to null at any time; Bukkit's setServer throws
     * once a server is set.
     */
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /** Set by the server when it starts, cleared when it stops. */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }
    @Deprecated
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static ItemFactory getItemFactory() { return server.getItemFactory(); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
