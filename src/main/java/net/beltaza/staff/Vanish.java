package net.beltaza.staff;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityAirChangeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.loot.Lootable;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * Vanish for staff: a state that can be toggled on and off. While it is
 * on, the player is hidden from everyone without the see permission, gets
 * an optional tab-list tag, flight, and protection from damage, hunger,
 * pickups and mob targeting.
 *
 * The state is kept in the store, so a vanished player stays vanished
 * across a rejoin or a restart.
 */
final class Vanish implements Listener {

    private final StaffPlugin plugin;

    /** Everyone who is currently vanished and online. The store says who is vanished; this is who is *there*. */
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();

    Vanish(StaffPlugin plugin) {this.plugin = plugin;}

    /** Is this player vanished according to the store? */
    boolean vanished(UUID uuid) {return plugin.store().is(uuid, StaffStore.Flag.VANISHED);}

    boolean vanished(Player player) {return vanished(player.getUniqueId());}

    /** Vanished and currently online. */
    boolean hidden(Player player) {return online.contains(player.getUniqueId());}

    /** Number of currently vanished online players. */
    int onlineVanished() {return online.size();}

    /**
     * Start-time re-sync: while vanish is switched on, those who are vanished
     * in the store become invisible again — including their flight.
     */
    void init() {
        // Only players flagged in the store are restored, and only while vanish is switched on.
        // They go into the online set first, because refreshTag and the event handlers check that set.
        plugin.forEachOnline(player -> {
            if (plugin.settings().vanishEnabled && vanished(player)) {
                online.add(player.getUniqueId());
                vermerken(player, true);
                hideFromAll(player);
                grantFlight(player);
                tagLater(player);
            }
        });
    }

    /** The repeating action-bar reminder, if running. */
    private Scheduler.Task reminder;

    /**
     * Re-applies the tab tag to every vanished player and starts the
     * action-bar reminder if vanish and the reminder text are configured.
     */
    void start() {
        // Cancels any running reminder first, so calling start again never leaves two timers
        // running.
        stop();
        for (UUID uuid : online) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) tagLater(player);
        }
        Settings config = plugin.settings();
        if (!config.vanishEnabled || config.vanishActionbar.isEmpty()) return;
        // Converts seconds to ticks at 20 per second; for example, 5 seconds gives a period of
        // 100.
        long period = config.vanishActionbarSeconds * 20L;
        reminder = Scheduler.timer(plugin, () -> {
            // The text is read on every run rather than captured at start.
            String line = plugin.settings().vanishActionbar;
            for (UUID uuid : online) {
                Player player = Bukkit.getPlayer(uuid);
                // Sent on the player's own scheduler. The online check inside covers a quit
                // between scheduling and running.
                if (player != null) Scheduler.atEntity(plugin, player, () -> {
                    if (player.isOnline()) Text.actionBar(player, line);
                });
            }
        }, period, period);
    }

    void stop() {
        if (reminder != null) {
            reminder.cancel();
            reminder = null;
        }
    }

    void set(Player player, boolean vanish) {
        UUID uuid = player.getUniqueId();
        // The store is written first, so vanished() already reports the new state when the later
        // steps run.
        plugin.store().set(uuid, StaffStore.Flag.VANISHED, vanish);
        if (vanish) {
            // Added before tagLater, because refreshTag only applies the prefix to members of the
            // online set.
            online.add(uuid);
            vermerken(player, true);
            hideFromAll(player);
            grantFlight(player);
            tagLater(player);
            plugin.tell(player, "vanish-on");
            plugin.cue(player, "toggle-on");
            // Vanishing is announced to everyone as a fake quit.
            String quit = plugin.settings().vanishFakeQuit;
            // The filter passes every recipient, so players who can see vanished staff get the
            // fake quit as well.
            if (!quit.isEmpty()) plugin.sendTo(Text.chat(Text.apply(quit, Map.of("player", player.getName()))),
                    other -> true, null);
        } else {
            // Removed before refreshTag, so the prefix comes out empty and the base name is put
            // back.
            online.remove(uuid);
            vermerken(player, false);
            refreshTag(player);
            showToAll(player);
            revokeFlight(player);
            plugin.tell(player, "vanish-off");
            plugin.cue(player, "toggle-off");
            // Reappearing is announced to everyone as a fake join.
            String join = plugin.settings().vanishFakeJoin;
            if (!join.isEmpty()) plugin.sendTo(Text.chat(Text.apply(join, Map.of("player", player.getName()))),
                    other -> true, null);
        }
    }

    /**
     * Clears the stored vanish state without any messages and shows the
     * player to everyone at once. With {@code rueckwirkend}, the player is
     * also dropped from the online set and their mark is removed.
     */
    void revealQuietly(Player player, boolean rueckwirkend) {
        UUID uuid = player.getUniqueId();
        // Only store flags change here, plus visibility, and the set and the mark with
        // rueckwirkend. Flight stays allowed, but revokeFlight will no longer take it back once
        // VANISH_FLIGHT is cleared.
        plugin.store().set(uuid, StaffStore.Flag.VANISHED, false);
        // The flight belongs to the vanish state, so it goes too.
        plugin.store().set(uuid, StaffStore.Flag.VANISH_FLIGHT, false);
        if (rueckwirkend) {
            online.remove(uuid);
            vermerken(player, false);
        }
        // Shown right away, not through forEachOnline: after a quit or at disable a scheduled task
        // would find the player gone or never run.
        for (Player other : Bukkit.getOnlinePlayers()) if (!other.equals(player)) other.showPlayer(plugin, player);
    }

    /** Hides the player from everyone without the see permission; those with it are shown the player. */
    private void hideFromAll(Player player) {
        String perm = plugin.settings().permVanishSee;
        plugin.forEachOnline(other -> {
            // Skips the player themselves, and stops acting once the vanished player has left
            // during the loop.
            if (other.equals(player) || !player.isOnline()) return;
            // Players with the permission get showPlayer, which undoes an earlier hide if they
            // gained the permission since then.
            if (plugin.has(other, perm)) other.showPlayer(plugin, player);
            else other.hidePlayer(plugin, player);
        });
    }

    private void showToAll(Player player) {
        plugin.forEachOnline(other -> {
            if (!other.equals(player) && player.isOnline()) other.showPlayer(plugin, player);
        });
    }

    // -- The vanish tag ---------------------------------------------------

    /** The configured tab prefix with colour codes resolved; empty means: off. */
    String tagText() {
        String tag = plugin.settings().vanishTabTagText;
        // The trailing reset keeps the tag's colours from bleeding into the name that follows.
        return tag.isEmpty() ? "" : Text.chat(tag) + "§r";
    }

    /** The prefix for a UUID, based on the online vanish set. */
    String tagText(UUID uuid) {
        // Unlike refreshTag, this ignores the vanishTabTag switch.
        return online.contains(uuid) ? tagText() : "";
    }

    /** Refreshes the tab tag a few ticks later, on the player's own scheduler. */
    private void tagLater(Player player) {
        // Runs three ticks later, then on the player's scheduler. refreshTag rechecks isOnline, so
        // a player who left in the meantime is skipped.
        Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player, () -> refreshTag(player)), 3L);
    }

    /**
     * Puts the prefix in front of the tab-list name, or removes it again.
     * We remember the base name and the name we set, so that the original
     * is only restored while the shown name is still ours.
     */
    void refreshTag(Player player) {
        if (!player.isOnline()) return;
        UUID uuid = player.getUniqueId();
        // An empty configured text also yields an empty prefix, which takes the removal path.
        String prefix = online.contains(uuid) && plugin.settings().vanishTabTag ? tagText() : "";
        Tagged previous = tagged.get(uuid);
        String current = player.getPlayerListName();
        // Only a name that still matches what we set counts as ours.
        boolean ours = previous != null && current.equals(previous.shown());
        if (prefix.isEmpty()) {
            if (previous != null) {
                tagged.remove(uuid);
                // A foreign name stays in place; the record is dropped either way.
                if (ours) player.setPlayerListName(previous.base());
            }
            return;
        }
        // The same prefix is already shown, so nothing is done. This keeps repeated calls from
        // stacking the prefix.
        if (ours && previous.tag().equals(prefix)) return;
        // With base "Name" shown as "[V] Name", a new prefix "[X] " gives "[X] Name", not "[X] [V]
        // Name".
        String base = ours ? previous.base() : current;
        player.setPlayerListName(prefix + base);
        // The name is read back from the player rather than built as prefix + base, so later
        // equality checks match whatever the server actually kept.
        tagged.put(uuid, new Tagged(prefix, base, player.getPlayerListName()));
    }

    /** The prefix we applied, the name underneath it and the resulting shown name. */
    private record Tagged(String tag, String base, String shown) {}

    private final Map<UUID, Tagged> tagged = new ConcurrentHashMap<>();

    /** Removes every prefix we have applied and forgets them. */
    void tagsAbraeumen() {
        for (Map.Entry<UUID, Tagged> remembered : tagged.entrySet()) {
            Player player = Bukkit.getPlayer(remembered.getKey());
            Tagged stored = remembered.getValue();
            if (player == null) continue;
            // An exception for one player is swallowed, so the remaining names are still restored.
            try {
                // Only restore what we have set — a name changed by someone else stays.
                if (player.getPlayerListName().equals(stored.shown())) player.setPlayerListName(stored.base());
            } catch (RuntimeException ignored) {}
        }
        // Offline players skipped above are forgotten here as well.
        tagged.clear();
    }

    // -- Metadata for the vanished ------------------------------------------

    /** Metadata key other plugins can check for vanished players. */
    private static final String VERMERK = "vanished";

    private void vermerken(Player player, boolean on) {
        // removeMetadata with this plugin removes only this plugin's value under the key.
        if (on) player.setMetadata(VERMERK, new FixedMetadataValue(plugin, true));
        else player.removeMetadata(VERMERK, plugin);
    }

    /** Removes the mark from every online vanished player. */
    void vermerkeAbraeumen() {
        // Only members of the online set are cleared.
        for (UUID uuid : online) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) vermerken(player, false);
        }
    }

    // -- Flight for the invisible --------------------------------------------

    /** Players whose container was opened silently and is still open. */
    private final Set<UUID> stillOffen = ConcurrentHashMap.newKeySet();

    /**
     * Allows a vanished player to fly. The store remembers whether the
     * flight was granted by vanish, so only that flight is taken back later.
     */
    private void grantFlight(Player player) {
        if (!plugin.settings().vanishFlight) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // The flag survives rejoin and restart, so flight granted by vanish is reasserted rather
        // than treated as foreign.
        if (plugin.store().is(uuid, StaffStore.Flag.VANISH_FLIGHT)) {
            // Flight was granted by vanish before; make sure it is still allowed.
            if (!player.getAllowFlight()) {
                player.setAllowFlight(true);
            }
            return;
        }
        if (player.getAllowFlight()) {
            // Flight comes from somewhere else, so it is not ours to manage.
            return;
        }
        player.setAllowFlight(true);
        // Recorded only when vanish itself turned flight on, so revokeFlight never removes flight
        // that was already allowed.
        plugin.store().set(uuid, StaffStore.Flag.VANISH_FLIGHT, true);
    }

    /** Takes back the flight that vanish granted. */
    private void revokeFlight(Player player) {
        UUID uuid = player.getUniqueId();
        // Without the flag, vanish did not grant the flight, so it is left alone.
        if (!plugin.store().is(uuid, StaffStore.Flag.VANISH_FLIGHT)) return;
        // The flag is cleared even when the game mode below keeps flight.
        plugin.store().set(uuid, StaffStore.Flag.VANISH_FLIGHT, false);
        // Creative and spectator keep their own flight.
        GameMode mode = player.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return;
        player.setFlying(false);
        player.setAllowFlight(false);
    }

    /** Re-grants flight to a vanished player on their own scheduler, e.g. after respawn or world change. */
    private void grantFlightLater(Player player) {
        // Checked before scheduling, and again inside, because the state can change before the
        // task runs.
        if (!online.contains(player.getUniqueId())) return;
        Scheduler.atEntity(plugin, player, () -> {
            UUID uuid = player.getUniqueId();
            if (!player.isOnline() || !online.contains(uuid)) return;
            // A player temporarily in spectator for a silent container is left alone.
            if (zuschauer.containsKey(uuid)) return;
            grantFlight(player);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        grantFlightLater(event.getPlayer());
    }

    /** A world change drops the flight, so it is granted again. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        grantFlightLater(event.getPlayer());
    }

    /**
     * A game mode change can drop the flight as well. Changes made by our
     * own silent-container handling are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        // alsZuschauer stores its entry before setGameMode, and zurueck removes it after. Both of
        // our own switches therefore land here and are skipped.
        if (zuschauer.containsKey(event.getPlayer().getUniqueId())) return;
        grantFlightLater(event.getPlayer());
    }

    // -- "Nothing happens to me" ------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!plugin.settings().vanishNoDamage) return;
        // Only vanished players who are present, that is, members of the online set.
        if (!(event.getEntity() instanceof Player player) || !online.contains(player.getUniqueId())) return;
        // The void, /kill and suicide still go through.
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause == EntityDamageEvent.DamageCause.VOID || cause == EntityDamageEvent.DamageCause.KILL || cause == EntityDamageEvent.DamageCause.SUICIDE) return;
        event.setCancelled(true);
    }

    /** Vanished players do not lose air. */
    @EventHandler(ignoreCancelled = true)
    public void onAir(EntityAirChangeEvent event) {
        if (!plugin.settings().vanishNoDamage) return;
        if (!(event.getEntity() instanceof Player player) || !online.contains(player.getUniqueId())) return;
        // Only losing air is blocked; refilling is allowed.
        if (event.getAmount() < player.getRemainingAir()) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (!plugin.settings().vanishNoHunger) return;
        if (!(event.getEntity() instanceof Player player) || !online.contains(player.getUniqueId())) return;
        // Only a drop in food level is cancelled; eating can still raise it.
        if (event.getFoodLevel() < player.getFoodLevel()) event.setCancelled(true);
    }

    /**
     * Silent opening of chests, barrels, shulker boxes and copper chests:
     * the player is briefly switched to spectator so that the container
     * opens without animation or sound, then switched back.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onContainer(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // ENDER_CHEST does not match truhenartig, so it only takes the onEnderChest path.
        if (!stillOeffnen(event) || block == null || !truhenartig(block.getType())) return;
        // Containers with an unrolled loot table are left alone.
        if (block.getState() instanceof Lootable lootable && lootable.getLootTable() != null) return;
        Player player = event.getPlayer();
        // If the switch did not take, the click proceeds as a normal open. If the inventory does
        // open, onContainerOpen restores at once, and the scheduled zurueck finds no entry.
        if (!alsZuschauer(player, true)) return;
        // Switch back on the player's scheduler, after the opening has happened.
        Scheduler.atEntity(plugin, player, () -> zurueck(player));
    }

    /**
     * Silent ender chest: the normal interaction is denied and the
     * player's ender chest inventory is opened directly.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEnderChest(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (!stillOeffnen(event) || block == null || block.getType() != Material.ENDER_CHEST) return;
        // Denying both results stops the block's own opening and any use of the held item. The
        // inventory is opened directly instead.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        Player player = event.getPlayer();
        player.openInventory(player.getEnderChest());
    }

    // -- Silent containers ------------------------------------------------

    /**
     * Once a silently opened container is really open, the player is
     * switched back and remembered until the container is closed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onContainerOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        Vorher entry = zuschauer.get(player.getUniqueId());
        // Only entries created by an opening click count. After a cancelled open, the entry is
        // left for the scheduled zurueck.
        if (entry == null || !entry.beimOeffnen() || event.isCancelled()) return;
        zurueck(player);
        // Remembered so that the matching close is made silent too.
        stillOffen.add(player.getUniqueId());
    }

    /** Closing is made silent the same way: briefly spectator, then back. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onContainerClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // remove returns false for containers that were not opened silently, so ordinary closes
        // are untouched.
        if (!stillOffen.remove(player.getUniqueId())) return;
        // Dead players are not switched.
        if (player.isDead() || player.getHealth() <= 0) return;
        if (!alsZuschauer(player, false)) return;
        Scheduler.atEntity(plugin, player, () -> zurueck(player));
    }

    /** May this click open a container silently? */
    private boolean stillOeffnen(PlayerInteractEvent event) {
        if (!plugin.settings().vanishSilentContainers) return false;
        // Right click on a block with the main hand only.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) return false;
        Player player = event.getPlayer();
        if (!online.contains(player.getUniqueId())) return false;
        // A spectator that is not ours belongs to someone else.
        if (player.getGameMode() == GameMode.SPECTATOR && !zuschauer.containsKey(player.getUniqueId())) return false;
        // Sneaking with an item in either hand means the player wants to use the item.
        if (player.isSneaking() && (!leer(player.getInventory().getItemInMainHand())
                || !leer(player.getInventory().getItemInOffHand()))) return false;
        return !player.isInsideVehicle();
    }

    /** Chests, trapped chests, barrels, shulker boxes and copper chests, matched by name. */
    private static boolean truhenartig(Material material) {
        String name = material.name();
        // endsWith matches every name ending in these suffixes, such as each coloured shulker box.
        return name.equals("CHEST")
                || name.equals("TRAPPED_CHEST")
                || name.equals("BARREL")
                || name.endsWith("SHULKER_BOX")
                || name.endsWith("COPPER_CHEST");
    }

    private static boolean leer(ItemStack stack) {
        // A null stack counts as empty.
        return stack == null || stack.getType().isAir();
    }

    /**
     * What zurueck restores, plus whether the entry came from an opening click.
     */
    private record Vorher(GameMode mode, boolean allowFlight, boolean flying, boolean beimOeffnen) {}

    /** Players temporarily switched to spectator, with what to restore. */
    private final Map<UUID, Vorher> zuschauer = new ConcurrentHashMap<>();

    /**
     * Switches the player to spectator and remembers the previous state.
     * Returns false if the switch did not take effect, e.g. because the
     * game mode change was cancelled.
     */
    private boolean alsZuschauer(Player player, boolean beimOeffnen) {
        UUID uuid = player.getUniqueId();
        Vorher bereits = zuschauer.get(uuid);
        if (bereits != null) {
            // Already switched; an opening upgrades the entry.
            if (beimOeffnen && !bereits.beimOeffnen()) {
                // The saved state is kept and only the flag is raised, so spectator is never
                // recorded as the mode to return to.
                zuschauer.put(uuid, new Vorher(bereits.mode(), bereits.allowFlight(), bereits.flying(), true));
            }
            return true;
        }
        // Stored before the switch so that onGameModeChange, fired during setGameMode, already
        // sees the entry.
        zuschauer.put(uuid, new Vorher(player.getGameMode(), player.getAllowFlight(), player.isFlying(), beimOeffnen));
        player.setGameMode(GameMode.SPECTATOR);
        // Reading the mode back detects a cancelled change. The entry is dropped so nothing later
        // restores a switch that never happened.
        if (player.getGameMode() != GameMode.SPECTATOR) {
            zuschauer.remove(uuid);
            return false;
        }
        return true;
    }

    private void zurueck(Player player) {
        UUID uuid = player.getUniqueId();
        Vorher vorher = zuschauer.get(uuid);
        if (vorher == null) return;
        // Only restore if still in spectator; otherwise someone else has changed the mode meanwhile.
        if (player.getGameMode() == GameMode.SPECTATOR) {
            player.setGameMode(vorher.mode());
            player.setAllowFlight(vorher.allowFlight());
            // Flying is restored only together with allowed flight.
            player.setFlying(vorher.allowFlight() && vorher.flying());
        }
        // Removed in both branches, so a mode set by someone else is never reverted later.
        zuschauer.remove(uuid);
    }

    // -- Join & quit ----------------------------------------------------

    // Lowest priority: the mark is in place before other join handlers run.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinVermerk(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // With vanish disabled, the mark is removed even for players flagged in the store.
        vermerken(player, plugin.settings().vanishEnabled && vanished(player));
    }

    /**
     * Restores vanish for a joining vanished player (optionally without a
     * join message) and hides the vanished players from a joining player
     * without the see permission.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        Settings config = plugin.settings();
        Player player = event.getPlayer();
        if (config.vanishEnabled && vanished(player)) {
            online.add(player.getUniqueId());
            if (config.vanishSilentJoinQuit) event.setJoinMessage(null);
            hideFromAll(player);
            grantFlight(player);
            tagLater(player);
            plugin.tell(player, "vanish-on");
        }

        // Players with the see permission skip the hiding loop.
        if (plugin.has(player, config.permVanishSee)) return;
        for (UUID hidden : online) {
            if (hidden.equals(player.getUniqueId())) continue;
            // With vanish disabled, only spectating players are hidden.
            if (!config.vanishEnabled && !plugin.spectate().spectating(hidden)) continue;
            Player gone = Bukkit.getPlayer(hidden);
            if (gone != null) player.hidePlayer(plugin, gone);
        }
    }

    /** Cleans up on quit and, for vanished players, optionally suppresses the quit message. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        stillOffen.remove(uuid);

        // Restore the game mode if the player leaves while temporarily in spectator.
        zurueck(player);

        // The record is dropped without restoring the list name.
        tagged.remove(uuid);
        // Players who were not vanished stop here, and their quit message is untouched.
        if (!online.remove(uuid)) return;

        if (plugin.settings().vanishSilentJoinQuit) event.setQuitMessage(null);
        vermerkSpaeterAbnehmen(player);
    }

    /**
     * Removes the mark one tick later, so other quit handlers still see it.
     * Skipped if the player is back online by then.
     */
    private void vermerkSpaeterAbnehmen(Player player) {
        UUID uuid = player.getUniqueId();
        Scheduler.later(plugin, () -> {
            // A player who is back within the tick keeps the mark.
            if (Bukkit.getPlayer(uuid) != null) return;
            vermerken(player, false);
        }, 1L);
    }

    // -- Abilities ------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (!plugin.settings().vanishNoPickup) return;
        if (!(event.getEntity() instanceof Player player) || !online.contains(player.getUniqueId())) return;
        event.setCancelled(true);
    }

    /** Mobs do not target vanished players. */
    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        if (!plugin.settings().vanishNoMobTarget) return;
        if (!(event.getTarget() instanceof Player player) || !online.contains(player.getUniqueId())) return;
        event.setCancelled(true);
    }
}
