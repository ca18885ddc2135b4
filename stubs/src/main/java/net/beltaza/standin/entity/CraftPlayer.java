// Stand-in of the Minecraft host: an online player, as the server keeps it (own code).
package net.beltaza.standin.entity;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.standin.Out;
import net.beltaza.standin.StandinInventory;
import net.beltaza.standin.StandinServer;
import net.beltaza.standin.StandinView;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** A player; the server package's entity.CraftPlayer, whose getHandle() leads to its Netty channel. */
public class CraftPlayer extends CraftEntity implements Player {
    private final String name;
    private final InetSocketAddress address;
    private final ServerPlayer handle;
    private final StandinInventory.PlayerInv inventory;
    private final StandinInventory enderChest;
    private final StandinView craftingView;
    private StandinView openView;
    /** The open view once its contents were printed. */
    private StandinView shownView;
    private ItemStack cursor;
    private String displayName;
    private String listName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight, flying, online, playedBefore;
    private double health = 20;
    private Entity spectatorTarget;
    /** player id -> the plug-ins hiding that player from this one */
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    /** What this player's client holds in its tab list, as received through its pipeline. */
    public final Map<UUID, ClientboundPlayerInfoUpdatePacket.Entry> tabList = new LinkedHashMap<>();

    public CraftPlayer(StandinServer server, String name, UUID id, InetSocketAddress address, Location location) {
        super(server, id, location);
        this.name = name;
        this.address = address;
        this.displayName = name;
        this.listName = name;
        this.inventory = new StandinInventory.PlayerInv(this);
        this.enderChest = new StandinInventory(27, this, "Ender Chest");
        this.craftingView = new StandinView(this, new StandinInventory(5, this, "Crafting"), "Crafting", true);
        this.handle = new ServerPlayer(this, server::receive);
    }

    public ServerPlayer getHandle() { return handle; }

    // ---- state the server sets

    public void setOnline(boolean online) { this.online = online; }
    public void setPlayedBefore(boolean playedBefore) { this.playedBefore = playedBefore; }
    public void setRawGameMode(GameMode mode) { gameMode = mode; }
    public void setRawLocation(Location l) { location = l.clone(); }
    /**
     * Values outside 0..20 are clamped here, and the maximum is always 20; the server throws
     * IllegalArgumentException for health outside 0 to the player's maximum health.
     */
    public void setHealth(double health) { this.health = Math.max(0, Math.min(20, health)); }
    public StandinView openView() { return openView; }
    public ItemStack cursor() { return cursor; }
    public void setCursor(ItemStack item) { cursor = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone(); }

    // ---- what the client is shown

    @Override
    public void sendMessage(String message) {
        if (online && message != null) for (String line : message.split("\n", -1)) server.print("[" + name + "] " + Out.strip(line));
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override public void sendMessage(BaseComponent... components) { sendMessage(ChatMessageType.CHAT, components); }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                if (online) server.print("[" + name + "] " + (position == ChatMessageType.ACTION_BAR ? "actionbar: " : "") + Out.components(components));
            }
        };
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (online) server.print("[" + name + "] title: " + Out.strip(title) + " | " + Out.strip(subtitle));
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (online) server.print("[" + name + "] sound: " + sound);
    }

    @Override public void kickPlayer(String message) { server.kick(this, message); }
    @Override public void chat(String msg) { server.playerChat(this, msg); }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    /**
     * Does nothing here; the server resends the command tree to the client.
     */
    @Override public void updateCommands() {}

    // ---- identity and permissions

    @Override public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null ? this.name : name; }
    @Override public String getPlayerListName() { return listName; }

    @Override
    public void setPlayerListName(String name) {
        listName = name == null ? this.name : name;
        server.sendInfo(this, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME);
    }

    @Override public InetSocketAddress getAddress() { return address; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isBanned() { return server.bans().isBanned(name); }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOp() { return server.isOp(id); }
    @Override public void setOp(boolean value) { server.setOp(id, value); }
    @Override public boolean hasPermission(String perm) { return server.getPluginManager().hasPermission(isOp(), server.permissions(id), perm); }

    // ---- body

    @Override public boolean isDead() { return health <= 0; }
    @Override public double getHealth() { return health; }
    /**
     * Air, food and sneaking are fixed values here, where the server reports the player's current
     * ones.
     */
    @Override public int getRemainingAir() { return 300; }
    @Override public int getFoodLevel() { return 20; }
    @Override public boolean isSneaking() { return false; }
    @Override public boolean getAllowFlight() { return allowFlight; }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        allowFlight = flight;
    }

    @Override public boolean isFlying() { return flying; }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    @Override public boolean isOnGround() { return !flying && super.isOnGround(); }
    @Override public GameMode getGameMode() { return gameMode; }

    /** Fires PlayerGameModeChangeEvent; creative and spectator may fly; every viewer gets the new game mode. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        gameMode = mode;
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || allowFlight && flying;
        if (mode != GameMode.SPECTATOR) spectatorTarget = null;
        server.sendInfo(this, ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE);
    }

    @Override
    public void setSpectatorTarget(Entity entity) {
        if (gameMode != GameMode.SPECTATOR) throw new IllegalArgumentException("Player must be in spectator mode");
        spectatorTarget = entity;
        // The location is copied once here; in the game the spectator stays at the target while it
        // moves.
        if (entity != null) location = entity.getLocation();
    }

    @Override public Entity getSpectatorTarget() { return spectatorTarget; }

    @Override
    public boolean teleport(Location destination, TeleportCause cause) {
        if (!online || destination.getWorld() == null) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        World from = location.getWorld();
        location = event.getTo().clone();
        if (from != location.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    // ---- visibility

    @Override public boolean canSee(Player player) { return !hidden.containsKey(player.getUniqueId()); }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (equals(player)) return;
        boolean first = !hidden.containsKey(player.getUniqueId());
        hidden.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin);
        if (first && online) server.sendRemove(this, player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> by = hidden.get(player.getUniqueId());
        if (by == null || !by.remove(plugin) || !by.isEmpty()) return;
        hidden.remove(player.getUniqueId());
        if (online && player.isOnline()) server.sendAdd(this, List.of((CraftPlayer) player));
    }

    // ---- inventories

    @Override public StandinInventory.PlayerInv getInventory() { return inventory; }
    @Override public StandinInventory getEnderChest() { return enderChest; }
    @Override public InventoryView getOpenInventory() { return openView != null ? openView : craftingView; }

    /** Closes what is open, fires InventoryOpenEvent; the menu is printed at the end of the console line. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!online) return null;
        if (openView != null) closeInventory();
        StandinView view = new StandinView(this, inventory, inventory instanceof StandinInventory s ? s.title() : "Chest", false);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        server.menuOpened(this);
        return view;
    }

    @Override
    public void closeInventory() {
        StandinView view = openView;
        if (view == null) return;
        showMenu();
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = null;
        // Whatever addItem cannot fit is lost here; the game drops the cursor item at the player's
        // feet when it does not fit.
        if (cursor != null) inventory.addItem(cursor);
        cursor = null;
        if (online) server.print("[" + name + "] menu closed \"" + Out.strip(view.getTitle()) + "\"");
    }

    /** Prints the open menu with its filled slots, once. */
    public void showMenu() {
        StandinView view = openView;
        if (view == null || view == shownView || !online) return;
        shownView = view;
        server.print("[" + name + "] menu \"" + Out.strip(view.getTitle()) + "\" " + view.getTopInventory().getSize() + " slots");
        Out.slots(server, "  ", view.getTopInventory());
    }

    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
