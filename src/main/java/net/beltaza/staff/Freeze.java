package net.beltaza.staff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Freeze and screenshare: a frozen player stays on the spot, may only run the allowed commands
 * and is reminded regularly. Chat stays open, a screenshare needs it.
 *
 * The freeze itself is kept in the store, so it outlasts a rejoin and, with freeze.persist, a
 * restart. The flight that keeps a player frozen in mid-air from being kicked is ours only in
 * memory and is taken back on unfreeze, quit, disable and when the feature is switched off.
 */
final class Freeze implements Listener {

    private final StaffPlugin plugin;

    /** Frozen players whose flight was granted by the freeze - only that flight is taken back. */
    private final Set<UUID> flight = ConcurrentHashMap.newKeySet();

    /** The repeating reminder, if running. */
    private Scheduler.Task reminder;

    Freeze(StaffPlugin plugin) {this.plugin = plugin;}

    boolean frozen(Player target) {return plugin.store().isFrozen(target.getUniqueId());}

    void freeze(CommandSender by, Player target, boolean screenshare, String reason) {
        Settings s = plugin.settings();
        Map<String, String> vars = new HashMap<>();
        vars.put("player", target.getName());
        // An empty bypass permission protects nobody.
        if (!s.permFreezeBypass.isEmpty() && target.hasPermission(s.permFreezeBypass)) {
            plugin.tell(by, "freeze-bypass", vars);
            plugin.cueIfPlayer(by, "deny");
            return;
        }
        String staff = plugin.nameOf(by);
        plugin.store().freeze(target.getUniqueId(),
                new StaffStore.Frozen(staff, System.currentTimeMillis(), screenshare), s.freezePersist);
        vars.put("staff", staff);
        vars.put("reason", reason);
        vars.put("link", s.ssLink);

        plugin.tell(by, screenshare ? "ss-done" : "freeze-done", vars);
        plugin.cueIfPlayer(by, "toggle-on");
        tellFrozen(target, screenshare ? "ss-target" : "freeze-target", vars);
        Scheduler.atEntity(plugin, target, () -> hold(target));
        plugin.notifyStaff(screenshare ? "ss-notice" : "freeze-notice", vars, idOf(by));
    }

    /** Lifts a freeze or a screenshare; a target that is not frozen is only reported. */
    void unfreeze(CommandSender by, Player target) {
        Map<String, String> vars = new HashMap<>();
        vars.put("player", target.getName());
        if (plugin.store().unfreeze(target.getUniqueId()) == null) {
            plugin.tell(by, "not-frozen", vars);
            plugin.cueIfPlayer(by, "deny");
            return;
        }
        vars.put("staff", plugin.nameOf(by));
        plugin.tell(by, "unfreeze-done", vars);
        plugin.cueIfPlayer(by, "toggle-off");
        plugin.tellLater(target, "unfreeze-target", vars, null);
        Scheduler.atEntity(plugin, target, () -> release(target));
        plugin.notifyStaff("unfreeze-notice", vars, idOf(by));
    }

    /**
     * Gives online frozen players their flight back (a stored freeze returns after a restart) and
     * starts the reminder. Safe to call again on reload.
     */
    void start() {
        // Cancels a running reminder first, so a reload never leaves two timers behind.
        stop();
        Settings s = plugin.settings();
        if (!s.freezeEnabled) {
            // Switched off: the rules no longer hold anyone, so the flight that kept them goes too.
            releaseAllFlight();
            return;
        }
        for (UUID id : plugin.store().frozenIds()) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) Scheduler.atEntity(plugin, player, () -> hold(player));
        }
        if (s.freezeReminderSeconds <= 0) return;
        long period = s.freezeReminderSeconds * 20L;
        reminder = Scheduler.timer(plugin, () -> {
            for (UUID id : List.copyOf(plugin.store().frozenIds())) {
                Player player = Bukkit.getPlayer(id);
                StaffStore.Frozen state = plugin.store().frozen(id);
                if (player != null && state != null) {
                    tellFrozen(player, state.screenshare() ? "ss-reminder" : "freeze-reminder", vars(player, state));
                }
            }
        }, period, period);
    }

    void stop() {
        if (reminder != null) {
            reminder.cancel();
            reminder = null;
        }
    }

    /** Takes back every flight the freeze granted - synchronous, for the shutdown. */
    void releaseAllFlight() {
        for (UUID id : List.copyOf(flight)) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) release(player);
        }
        flight.clear();
    }

    // -- Flight -----------------------------------------------------------

    /** A frozen player in mid-air hovers, so the server does not kick them for flying. */
    private void hold(Player player) {
        UUID id = player.getUniqueId();
        if (!player.isOnline() || !frozen(player) || flight.contains(id) || player.isOnGround()) return;
        // Flight that is already there belongs to the game mode, to vanish or to someone else.
        GameMode mode = player.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR || player.getAllowFlight()
                || plugin.store().is(id, StaffStore.Flag.VANISH_FLIGHT)) return;
        player.setAllowFlight(true);
        player.setFlying(true);
        flight.add(id);
    }

    /** Takes back the flight that {@link #hold} granted, and nothing else. */
    private void release(Player player) {
        if (!flight.remove(player.getUniqueId())) return;
        // Creative and spectator keep their own flight.
        GameMode mode = player.getGameMode();
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR) return;
        player.setFlying(false);
        player.setAllowFlight(false);
    }

    // -- Messages ---------------------------------------------------------

    /** The frozen player's line and the freeze title, on their own thread. */
    private void tellFrozen(Player player, String key, Map<String, String> vars) {
        Settings s = plugin.settings();
        plugin.tellLater(player, key, vars, null);
        String title = plugin.rawText(s.freezeTitle, vars);
        String subtitle = plugin.rawText(s.freezeSubtitle, vars);
        if (title.isEmpty() && subtitle.isEmpty()) return;
        Scheduler.atEntity(plugin, player, () -> {
            if (player.isOnline()) player.sendTitle(title, subtitle, 5, 60, 15);
        });
    }

    private Map<String, String> vars(Player player, StaffStore.Frozen state) {
        Map<String, String> vars = new HashMap<>();
        vars.put("player", player.getName());
        vars.put("staff", state.by());
        vars.put("link", plugin.settings().ssLink);
        return vars;
    }

    private static UUID idOf(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : null;
    }

    // -- Events -------------------------------------------------------------

    /** Frozen and the feature on: only then does any rule below apply. */
    private boolean held(Entity entity) {
        return entity instanceof Player player && plugin.settings().freezeEnabled && frozen(player);
    }

    /** Moving is put back; turning the head is kept, so the player can still look around. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ())) return;
        if (!held(event.getPlayer())) return;
        Location back = from.clone();
        back.setYaw(to.getYaw());
        back.setPitch(to.getPitch());
        event.setTo(back);
    }

    /** Ender pearls and chorus fruit would carry a frozen player away. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if ((cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                || cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT) && held(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!held(player)) return;
        String command = Settings.bareCommand(event.getMessage());
        if (plugin.settings().freezeAllowedCommands.contains(command)) return;
        event.setCancelled(true);
        plugin.tell(player, "freeze-command-blocked", Map.of("command", command));
        plugin.cue(player, "deny");
    }

    /** A frozen player takes no damage and deals none, not even with a projectile. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!plugin.settings().freezeBlockDamage) return;
        Entity damager = event instanceof EntityDamageByEntityEvent byEntity ? byEntity.getDamager() : null;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            damager = shooter;
        }
        if (held(event.getEntity()) || held(damager)) event.setCancelled(true);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        interaction(event, event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        interaction(event, event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        interaction(event, event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        interaction(event, event.getPlayer());
    }

    private void interaction(Cancellable event, Player player) {
        if (plugin.settings().freezeBlockInteraction && held(player)) event.setCancelled(true);
    }

    /**
     * Leaving while frozen runs the on-quit commands from the console. The freeze itself stays;
     * our flight goes, or it would be saved with the player.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        release(player);
        StaffStore.Frozen state = plugin.store().frozen(player.getUniqueId());
        if (state == null || !plugin.settings().freezeEnabled) return;
        Map<String, String> vars = vars(player, state);
        List<String> commands = plugin.settings().freezeOnQuitCommands;
        if (!commands.isEmpty()) Scheduler.global(plugin, () -> {
            for (String line : commands) {
                String command = Text.apply(line, vars).trim();
                if (command.startsWith("/")) command = command.substring(1);
                if (!command.isEmpty()) Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            }
        });
        plugin.notifyStaff("freeze-quit-notice", vars, player.getUniqueId());
    }

    /** Back while still frozen: told again, and the flight is back as well. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        StaffStore.Frozen state = plugin.store().frozen(player.getUniqueId());
        if (state == null || !plugin.settings().freezeEnabled) return;
        Map<String, String> vars = vars(player, state);
        tellFrozen(player, "freeze-rejoin", vars);
        Scheduler.atEntity(plugin, player, () -> hold(player));
        plugin.notifyStaff("freeze-rejoin-notice", vars, player.getUniqueId());
    }
}
