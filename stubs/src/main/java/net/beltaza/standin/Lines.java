// Stand-in of the Minecraft host: the console line forms, one per action the plug-in reacts to (own code).
package net.beltaza.standin;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import net.beltaza.standin.StandinWorld.ContainerState;
import net.beltaza.standin.StandinWorld.StandinBlock;
import net.beltaza.standin.entity.CraftArrow;
import net.beltaza.standin.entity.CraftPlayer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.LootTable;

/** Performs one console line; a wrong line prints "[error] ...". Action lines are followed by ticks. */
final class Lines {
    private final StandinServer server;

    Lines(StandinServer server) { this.server = server; }

    /** A line that cannot be performed. */
    private static final class Bad extends RuntimeException {
        Bad(String message) { super(message, null, false, false); }
    }

    void run(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            if (action(line.split("\\s+"), raw.stripLeading())) server.settle();
        } catch (Bad bad) {
            server.print("[error] " + bad.getMessage() + " (line: " + line + ")");
        } catch (RuntimeException e) {
            server.print("[error] " + e + " (line: " + line + ")");
            server.getLogger().log(Level.SEVERE, "line failed: " + line, e);
        } finally {
            server.showMenus();
        }
    }

    /** Returns whether ticks follow (actions) or not (look-ups). */
    private boolean action(String[] a, String raw) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                if (server.getPlayerExact(arg(a, 1)) != null) throw new Bad(a[1] + " is already online");
                server.join(a[1], address(a.length > 2 ? a[2] : "127.0.0.1"));
            }
            case "quit" -> server.quit(player(a, 1), null);
            case "op", "deop" -> server.setOp(server.getOfflinePlayer(arg(a, 1)).getUniqueId(), a[0].equalsIgnoreCase("op"));
            case "perm" -> {
                Map<String, Boolean> perms = server.permissions(server.getOfflinePlayer(arg(a, 1)).getUniqueId());
                if (a.length > 3 && a[3].equals("unset")) perms.remove(arg(a, 2).toLowerCase(Locale.ROOT));
                else perms.put(arg(a, 2).toLowerCase(Locale.ROOT), a.length < 4 || Boolean.parseBoolean(a[3]));
            }
            case "cmd" -> server.playerChat(player(a, 1), "/" + rest(raw, 2).replaceFirst("^/", ""));
            case "chat" -> server.playerChat(player(a, 1), rest(raw, 2));
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest(raw, 1).replaceFirst("^/", ""));
            case "tab" -> {
                List<String> found = server.getCommandMap().tabComplete(player(a, 1), rest(raw, 2).replaceFirst("^/", ""));
                server.print("[tab " + a[1] + "] " + (found == null || found.isEmpty() ? "(none)" : String.join(", ", found)));
                return false;
            }
            case "move" -> {
                CraftPlayer p = player(a, 1);
                Location from = p.getLocation();
                PlayerMoveEvent event = new PlayerMoveEvent(p, from, new Location(from.getWorld(), num(a, 2), num(a, 3), num(a, 4),
                        a.length > 6 ? (float) num(a, 5) : from.getYaw(), a.length > 6 ? (float) num(a, 6) : from.getPitch()));
                if (call(event) && event.getTo() != null) p.setRawLocation(event.getTo());
            }
            case "tp" -> player(a, 1).teleport(new Location(world(a, 5), num(a, 2), num(a, 3), num(a, 4)), PlayerTeleportEvent.TeleportCause.COMMAND);
            case "gamemode" -> player(a, 1).setGameMode(GameMode.valueOf(arg(a, 2).toUpperCase(Locale.ROOT)));
            case "click" -> click(player(a, 1), (int) num(a, 2), a.length > 3 ? a[3].toLowerCase(Locale.ROOT) : "left");
            case "drag" -> drag(player(a, 1), arg(a, 2), a.length > 3 && a[3].equalsIgnoreCase("right"));
            case "close" -> player(a, 1).closeInventory();
            case "sign" -> {
                CraftPlayer p = player(a, 1);
                StandinBlock b = block(p.getWorld(), a, 2);
                String[] lines = Arrays.copyOf(rest(raw, 5).split("\\|", -1), 4);
                for (int i = 0; i < 4; i++) lines[i] = lines[i] == null ? "" : lines[i];
                // This stub first turns any block without sign lines into an oak sign, firing no
                // event, while the real server fires SignChangeEvent only when a player finishes
                // editing a sign that already exists.
                if (((StandinWorld.State) b.getState()).lines() == null) b.setType(Material.OAK_SIGN, false);
                SignChangeEvent event = new SignChangeEvent(b, p, lines);
                if (call(event)) System.arraycopy(event.getLines(), 0, ((StandinWorld.State) b.getState()).lines(), 0, 4);
            }
            case "place", "break" -> {
                CraftPlayer p = player(a, 1);
                StandinBlock b = block(p.getWorld(), a, 2);
                StandinWorld.Entry before = b.entry();
                // The block changes before its event is called, so during BlockBreakEvent a
                // listener sees AIR there, while on the real server the block being broken is
                // still in place; a cancelled event puts back the entry saved beforehand.
                b.setType(a[0].equalsIgnoreCase("place") ? material(arg(a, 5)) : Material.AIR, true);
                if (!call(a[0].equalsIgnoreCase("place") ? new BlockPlaceEvent(b, p) : new BlockBreakEvent(b, p))) b.world.restore(b.x, b.y, b.z, before);
            }
            case "interact" -> {
                CraftPlayer p = player(a, 1);
                StandinBlock b = block(p.getWorld(), a, 2);
                PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, b, EquipmentSlot.HAND);
                call(event);
                if (event.useInteractedBlock() == Event.Result.DENY) break;
                if (b.getType() == Material.ENDER_CHEST) p.openInventory(p.getEnderChest());
                if (b.getState() instanceof ContainerState c) {
                    // Opening a container here only drops its loot table and adds no items, while
                    // the real server fills the container from the loot table when it is first
                    // opened.
                    c.setLootTable(null);
                    p.openInventory(c.getInventory());
                }
            }
            case "interactentity" -> call(new PlayerInteractEntityEvent(player(a, 1), player(a, 2)));
            case "give" -> {
                StandinInventory inv = player(a, 1).getInventory();
                ItemStack item = new ItemStack(material(arg(a, 2)), a.length > 3 ? (int) num(a, 3) : 1);
                if (a.length > 4) inv.setItem((int) num(a, 4), item);
                else if (!inv.addItem(item).isEmpty()) throw new Bad("the inventory is full");
            }
            case "pickup" -> {
                CraftPlayer p = player(a, 1);
                if (call(new EntityPickupItemEvent(p))) p.getInventory().addItem(new ItemStack(material(arg(a, 2)), a.length > 3 ? (int) num(a, 3) : 1));
            }
            case "damage" -> damage(a);
            case "brand" -> {
                byte[] brand = rest(raw, 2).strip().getBytes(StandardCharsets.UTF_8);
                java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream();
                int v = brand.length;
                for (; (v & ~0x7F) != 0; v >>>= 7) payload.write(v & 0x7F | 0x80);
                payload.write(v);
                payload.writeBytes(brand);
                server.getMessenger().dispatch(player(a, 1), "minecraft:brand", payload.toByteArray());
            }
            case "wait" -> {
                for (int i = (int) num(a, 1); i > 1; i--) server.tick();
            }
            case "papi" -> {
                server.print("[papi] " + Out.strip(PlaceholderAPI.setPlaceholders(arg(a, 1).equals("-") ? null : server.getOfflinePlayer(a[1]), rest(raw, 2))));
                return false;
            }
            case "rel" -> {
                server.print("[papi] " + Out.strip(PlaceholderAPI.setRelationalPlaceholders(player(a, 1), player(a, 2), rest(raw, 3))));
                return false;
            }
            case "tablist" -> {
                CraftPlayer p = player(a, 1);
                for (var e : p.tabList.values()) {
                    server.print("[tablist " + p.getName() + "] " + e.profileName() + " " + e.gameMode() + (e.displayName() == null ? "" : " \"" + Out.strip(e.displayName()) + "\""));
                }
                if (p.tabList.isEmpty()) server.print("[tablist " + p.getName() + "] (empty)");
                return false;
            }
            case "inv" -> {
                CraftPlayer p = player(a, 1);
                boolean ender = a.length > 2 && a[2].equalsIgnoreCase("ender");
                StandinInventory inv = ender ? p.getEnderChest() : p.getInventory();
                String prefix = "[inv " + p.getName() + (ender ? " ender" : "") + "] ";
                Out.slots(server, prefix, inv);
                if (inv.isEmpty()) server.print(prefix + "(empty)");
                if (!ender && p.cursor() != null) server.print(prefix + "cursor: " + Out.item(p.cursor()));
                return false;
            }
            case "view" -> {
                CraftPlayer p = player(a, 1);
                String prefix = "[view " + p.getName() + "] ";
                if (p.openView() == null) server.print(prefix + "(nothing open)");
                else server.print(prefix + "menu \"" + Out.strip(p.openView().getTitle()) + "\" " + p.openView().getTopInventory().getSize() + " slots");
                if (p.openView() != null) Out.slots(server, prefix, p.openView().getTopInventory());
                return false;
            }
            case "info" -> {
                info(player(a, 1));
                return false;
            }
            case "setblock" -> {
                StandinBlock b = block(world(a, 5), a, 1);
                b.setType(material(arg(a, 4)), false);
                int loot = Arrays.asList(a).indexOf("loot");
                if (loot > 0 && b.getState() instanceof ContainerState c) {
                    String key = arg(a, loot + 1);
                    c.setLootTable(new LootTable() {
                        @Override public String toString() { return key; }
                    });
                }
            }
            case "block" -> {
                StandinBlock b = block(world(a, 4), a, 1);
                String prefix = "[block " + b.x + " " + b.y + " " + b.z + "] ";
                StandinWorld.State state = (StandinWorld.State) b.getState();
                String loot = state instanceof ContainerState c ? " loot=" + (c.getLootTable() == null ? "none" : c.getLootTable()) : "";
                server.print(prefix + b.getBlockData().getAsString() + loot);
                if (state instanceof ContainerState c) Out.slots(server, prefix, c.getInventory());
                if (state.lines() != null) server.print(prefix + String.join(" | ", state.lines()));
                return false;
            }
            case "put" -> {
                if (!(block(server.getWorlds().get(0), a, 1).getState() instanceof ContainerState c)) throw new Bad("no container at that block");
                c.getInventory().setItem((int) num(a, 4), new ItemStack(material(arg(a, 5)), a.length > 6 ? (int) num(a, 6) : 1));
            }
            case "ban" -> server.dispatchCommand(server.getConsoleSender(), "ban " + rest(raw, 1));
            case "pardon" -> server.dispatchCommand(server.getConsoleSender(), "pardon " + arg(a, 1));
            case "file" -> {
                String text = server.file(arg(a, 1));
                if (text == null) server.print("[file " + a[1] + "] (missing)");
                else for (String l : text.split("\\R", -1)) server.print("[file " + a[1] + "] " + l);
                return false;
            }
            case "reload" -> {
                server.disablePlugins();
                server.enablePlugins();
            }
            case "restart" -> server.restart();
            default -> throw new Bad("unknown line form '" + a[0] + "'");
        }
        return true;
    }

    // ---- helpers

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new Bad("missing argument " + i);
        return a[i];
    }

    private static double num(String[] a, int i) {
        try {
            return Double.parseDouble(arg(a, i));
        } catch (NumberFormatException e) {
            throw new Bad("not a number: " + a[i]);
        }
    }

    /** The raw text after the first {@code words} words, spaces kept. */
    private static String rest(String raw, int words) {
        String s = raw;
        for (int i = 0; i < words; i++) {
            s = s.stripLeading();
            s = s.indexOf(' ') < 0 ? "" : s.substring(s.indexOf(' ') + 1);
        }
        return s.replaceAll("[\\r\\n]+$", "");
    }

    private CraftPlayer player(String[] a, int i) {
        CraftPlayer p = (CraftPlayer) server.getPlayerExact(arg(a, i));
        if (p == null) throw new Bad(a[i] + " is not online");
        return p;
    }

    private static InetAddress address(String text) {
        try {
            if (text.matches("[0-9.]+|[0-9a-fA-F:]+")) return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            // not an address
        }
        throw new Bad("not an IP address: " + text);
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new Bad("unknown material " + name);
        return m;
    }

    private World world(String[] a, int i) {
        World w = a.length <= i || a[i].equals("loot") ? server.getWorlds().get(0) : server.getWorld(a[i]);
        if (w == null) throw new Bad("no world " + a[i]);
        return w;
    }

    private static StandinBlock block(World world, String[] a, int i) {
        return ((StandinWorld) world).getBlockAt((int) Math.floor(num(a, i)), (int) Math.floor(num(a, i + 1)), (int) Math.floor(num(a, i + 2)));
    }

    /** Calls the event; true when it was not cancelled. */
    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    private void info(CraftPlayer p) {
        String prefix = "[info " + p.getName() + "] ";
        Location l = p.getLocation();
        server.print(prefix + "location: " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + " (yaw " + l.getYaw() + ", pitch " + l.getPitch() + ")");
        server.print(prefix + "gamemode: " + p.getGameMode() + ", flight allowed: " + p.getAllowFlight() + ", flying: " + p.isFlying() + ", on ground: " + p.isOnGround());
        server.print(prefix + "op: " + p.isOp() + ", health: " + p.getHealth() + ", display name: " + Out.strip(p.getDisplayName()) + ", list name: " + Out.strip(p.getPlayerListName()));
        List<String> blind = new ArrayList<>();
        for (var q : server.getOnlinePlayers()) if (!q.canSee(p)) blind.add(q.getName());
        Entity target = p.getSpectatorTarget();
        server.print(prefix + "cannot be seen by: " + (blind.isEmpty() ? "-" : String.join(", ", blind)) + ", spectator target: " + (target == null ? "-" : target.getName())
                + ", metadata: " + (p.metadataKeys().isEmpty() ? "-" : String.join(", ", p.metadataKeys())));
        server.print(prefix + "address: " + p.getAddress().getAddress().getHostAddress() + ", uuid: " + p.getUniqueId());
    }

    /** damage <name> [cause] [amount] [by <other> [arrow]]; at 0 health the player dies and respawns at the spawn. */
    private void damage(String[] a) {
        CraftPlayer p = player(a, 1);
        int by = Arrays.asList(a).indexOf("by");
        int end = by > 0 ? by : a.length;
        Entity damager = null;
        if (by > 0) damager = a.length > by + 2 && a[by + 2].equalsIgnoreCase("arrow") ? new CraftArrow(server, player(a, by + 1).getLocation(), player(a, by + 1)) : player(a, by + 1);
        DamageCause cause = end > 2 && !a[2].matches("[0-9.]+") ? DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT))
                : damager instanceof CraftArrow ? DamageCause.PROJECTILE : damager != null ? DamageCause.ENTITY_ATTACK : DamageCause.CUSTOM;
        double amount = end > 2 && a[end - 1].matches("[0-9.]+") ? Double.parseDouble(a[end - 1]) : 1;
        EntityDamageEvent event = damager == null ? new EntityDamageEvent(p, cause, amount) : new EntityDamageByEntityEvent(damager, p, cause, amount);
        boolean invulnerable = (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) && cause != DamageCause.VOID && cause != DamageCause.KILL;
        if (!call(event) || invulnerable) return;
        // Health drops by the event's raw damage here; the real server takes the final damage
        // after armour and the other modifiers.
        p.setHealth(p.getHealth() - event.getDamage());
        if (p.getHealth() > 0) return;
        // Dying in this stub fires no PlayerDeathEvent, drops nothing and respawns at once at the
        // first world's spawn with 20 health, while the real server fires PlayerDeathEvent and
        // waits for the client to respawn before calling PlayerRespawnEvent.
        server.print("[" + p.getName() + "] died");
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(p, ((StandinWorld) server.getWorlds().get(0)).spawn());
        call(respawn);
        p.setHealth(20);
        p.setRawLocation(respawn.getRespawnLocation());
    }

    // ---- clicks

    private enum Move { NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP, DROP_CURSOR, SHIFT, COLLECT }

    /** InventoryClickEvent; when it is not cancelled the items move as a client's click moves them. */
    private void click(CraftPlayer p, int raw, String mode) {
        StandinView view = (StandinView) p.getOpenInventory();
        ClickType type = switch (mode) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> throw new Bad("unknown click " + mode);
        };
        if (raw != -999 && (raw < 0 || raw >= view.countSlots())) throw new Bad("no raw slot " + raw + " in a view of " + view.countSlots());
        ItemStack cursor = p.cursor();
        ItemStack current = raw < 0 ? null : view.getItem(raw);
        Move move = raw < 0 ? cursor == null ? Move.NOTHING : Move.DROP_CURSOR
                : type.isShiftClick() ? current == null ? Move.NOTHING : Move.SHIFT
                : type == ClickType.DOUBLE_CLICK ? cursor == null ? Move.NOTHING : Move.COLLECT
                : cursor == null ? current == null ? Move.NOTHING : type == ClickType.RIGHT ? Move.PICKUP_HALF : Move.PICKUP_ALL
                : current == null || current.isSimilar(cursor) ? type == ClickType.RIGHT ? Move.PLACE_ONE : Move.PLACE_ALL : Move.SWAP;
        if (!call(new InventoryClickEvent(view, raw, type)) || p.getOpenInventory() != view) return;
        current = raw < 0 ? null : view.getItem(raw);
        cursor = p.cursor();
        switch (move) {
            case PICKUP_ALL, PICKUP_HALF -> {
                if (current == null) return;
                int take = move == Move.PICKUP_ALL ? current.getAmount() : (current.getAmount() + 1) / 2;
                ItemStack taken = current.clone();
                taken.setAmount(take);
                p.setCursor(taken);
                current.setAmount(current.getAmount() - take);
            }
            case PLACE_ALL, PLACE_ONE -> {
                if (cursor == null) return;
                int have = current == null ? 0 : current.getAmount();
                int put = Math.min(move == Move.PLACE_ONE ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
                if (put <= 0) return;
                ItemStack placed = cursor.clone();
                placed.setAmount(have + put);
                view.setItem(raw, placed);
                cursor.setAmount(cursor.getAmount() - put);
                p.setCursor(cursor);
            }
            case SWAP -> {
                view.setItem(raw, cursor);
                p.setCursor(current);
            }
            // A click outside the window (raw slot -999) only empties the cursor here, for left
            // and right alike, while the real server throws the whole stack, or one item on a
            // right click, into the world as a dropped item.
            case DROP_CURSOR -> p.setCursor(null);
            case SHIFT -> shift(view, raw);
            case COLLECT -> {
                if (cursor == null) return;
                for (int i = 0; i < view.countSlots() && cursor.getAmount() < cursor.getMaxStackSize(); i++) {
                    ItemStack it = view.getItem(i);
                    if (it == null || !it.isSimilar(cursor)) continue;
                    int take = Math.min(it.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                    cursor.setAmount(cursor.getAmount() + take);
                    it.setAmount(it.getAmount() - take);
                }
                p.setCursor(cursor);
            }
            default -> { }
        }
    }

    /** Shift-click: into the other inventory (container to player: hotbar from the right, then the main rows). */
    private static void shift(StandinView view, int raw) {
        ItemStack moving = view.getItem(raw).clone();
        int top = view.getTopInventory().getSize();
        List<Integer> targets = new ArrayList<>();
        // In the player's own view this stub only moves items between the main rows and the
        // hotbar, so slots 0 to 8 also go to the hotbar and armour is never put on. The real
        // server sends crafting and armour slots to all 36 inventory slots and moves armour from
        // the inventory into an empty armour slot.
        if (view.crafting) for (int i = raw >= 36 && raw <= 44 ? 9 : 36; i <= (raw >= 36 && raw <= 44 ? 35 : 44); i++) targets.add(i);
        else if (raw < top) for (int i = top + 35; i >= top; i--) targets.add(i);
        else for (int i = 0; i < top; i++) targets.add(i);
        for (int pass = 0; pass < 2; pass++) {
            for (int t : targets) {
                ItemStack there = view.getItem(t);
                int room = there == null ? pass == 1 ? moving.getMaxStackSize() : 0 : there.isSimilar(moving) ? there.getMaxStackSize() - there.getAmount() : 0;
                int put = Math.min(room, moving.getAmount());
                if (put <= 0) continue;
                if (there == null) {
                    ItemStack placed = moving.clone();
                    placed.setAmount(put);
                    view.setItem(t, placed);
                } else {
                    there.setAmount(there.getAmount() + put);
                }
                moving.setAmount(moving.getAmount() - put);
            }
        }
        view.setItem(raw, moving.getAmount() > 0 ? moving : null);
    }

    /** InventoryDragEvent: the cursor spread evenly (or one each with right) over empty or similar slots. */
    private void drag(CraftPlayer p, String slots, boolean right) {
        StandinView view = (StandinView) p.getOpenInventory();
        ItemStack cursor = p.cursor();
        if (cursor == null) throw new Bad("nothing on the cursor");
        String[] parts = slots.split(",");
        int per = right ? 1 : cursor.getAmount() / parts.length;
        Map<Integer, ItemStack> items = new LinkedHashMap<>();
        int left = cursor.getAmount();
        for (String part : parts) {
            int raw = Integer.parseInt(part.trim());
            ItemStack there = view.getItem(raw);
            int have = there == null ? 0 : there.getAmount();
            int put = there != null && !there.isSimilar(cursor) ? 0 : Math.min(Math.min(per, left), cursor.getMaxStackSize() - have);
            if (put <= 0) continue;
            ItemStack result = cursor.clone();
            result.setAmount(have + put);
            items.put(raw, result);
            left -= put;
        }
        ItemStack rest = cursor.clone();
        rest.setAmount(left);
        if (!call(new InventoryDragEvent(view, items))) return;
        items.forEach(view::setItem);
        p.setCursor(rest);
    }
}
