package net.beltaza.staff;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * op-guard removes OP from players who are not on the allowlist - on join and at a
 * regular interval - and then optionally kicks or bans them. It can also block /op and
 * /deop for players so that they can only be run from the console.
 */
final class OpGuard implements Listener {

    /** Measure against a player with unallowed OP. */
    private enum Reaktion {
        DEOP, KICK, BAN;

        static Reaktion lesen(String s) {
            // A missing or unknown action falls back to DEOP, the mildest measure.
            if (s == null) return DEOP;
            return switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "kick" -> KICK;
                case "ban" -> BAN;
                default -> DEOP;
            };
        }
    }

    /** Befehle fuer op/deop, auch mit Namespace. */
    private static final Set<String> OP_BEFEHLE = Set.of(
            "op", "deop", "minecraft:op", "minecraft:deop", "bukkit:op", "bukkit:deop");

    private final StaffPlugin plugin;
    private boolean an;
    private boolean nurKonsole;
    private Reaktion reaktion = Reaktion.DEOP;
    private final Set<String> erlaubteNamen = new HashSet<>();
    private final Set<UUID> erlaubteIds = new HashSet<>();
    private String grund = "";
    private String abgelehnt = "";
    private Scheduler.Task wache;

    OpGuard(StaffPlugin plugin) {
        this.plugin = plugin;
        // Reads the config at once, so the timer is running from the start when enabled.
        load();
    }

    /** Liest die op-guard-Sektion (neu) ein. */
    void load() {
        YamlConfiguration c = plugin.config().yaml();
        an = c.getBoolean("op-guard.enabled", false);
        nurKonsole = c.getBoolean("op-guard.console-only", false);
        reaktion = Reaktion.lesen(c.getString("op-guard.action", "deop"));
        grund = c.getString("op-guard.reason", "OP is restricted on this server.");
        abgelehnt = c.getString("op-guard.denied", "&cThat command can only be run from the console.");

        // Cleared first, so entries removed from the config are gone after a reload.
        erlaubteNamen.clear();
        erlaubteIds.clear();
        for (String eintrag : c.getStringList("op-guard.allowlist")) {
            if (eintrag == null || eintrag.isBlank()) continue;
            String s = eintrag.trim();
            try {
                erlaubteIds.add(UUID.fromString(s)); // fester Punkt: ein Umbenennen aendert ihn nie
            } catch (IllegalArgumentException e) {
                // Anything that is not a UUID counts as a name and is compared case-insensitively.
                erlaubteNamen.add(s.toLowerCase(Locale.ROOT));
            }
        }

        // The interval is at least 1 second; the default of 5 gives 100 ticks.
        if (an) starteWache(Math.max(1, c.getInt("op-guard.check-seconds", 5)));
        else stoppeWache();
    }

    /** Stoppt die regelmaessige Pruefung. */
    void stoppeWache() {
        if (wache != null) {
            wache.cancel();
            wache = null;
        }
    }

    private void starteWache(int sekunden) {
        // A reload must not leave the old timer running next to the new one.
        stoppeWache();
        // 20 ticks per second. The long factor keeps large values from overflowing int.
        long periode = sekunden * 20L;
        // Jeder Spieler wird auf dem Scheduler seiner eigenen Entity geprueft.
        wache = Scheduler.timer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                Scheduler.atEntity(plugin, p, () -> pruefe(p));
            }
        }, periode, periode);
    }

    /** Prueft jeden Spieler direkt beim Betreten. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!an) return;
        Scheduler.atEntity(plugin, event.getPlayer(), () -> pruefe(event.getPlayer()));
    }

    /**
     * Blockiert /op und /deop von Spielern, wenn op-guard.console-only an ist.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // LOWEST runs before most other handlers. Commands already cancelled are skipped through
        // ignoreCancelled.
        if (!an || !nurKonsole) return;
        // Drops the leading slash. "/minecraft:op Bob" gives the label "minecraft:op"; a bare "/"
        // gives an empty label, which matches nothing.
        String eingabe = event.getMessage().substring(1).trim();
        int blank = eingabe.indexOf(' ');
        String label = (blank < 0 ? eingabe : eingabe.substring(0, blank)).toLowerCase(Locale.ROOT);
        if (!OP_BEFEHLE.contains(label)) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(Text.toLegacy(abgelehnt));
        melde(event.getPlayer().getName() + " tried to run /" + label
                + " - blocked, op-guard.console-only is on.");
    }

    private void pruefe(Player player) {
        // Checked again when the task runs: the player may have left, been deopped or allowed, or
        // the guard may have been switched off since it was queued.
        if (!an || !player.isOnline() || !player.isOp() || erlaubt(player)) return;
        // OP wird vor jeder weiteren Massnahme entzogen.
        player.setOp(false);
        melde(player.getName() + " had OP without being on the op-guard allowlist."
                + " OP removed, action: " + reaktion.name().toLowerCase(Locale.ROOT));
        switch (reaktion) {
            case KICK -> player.kickPlayer(Text.toLegacy(grund));
            case BAN -> {
                // A name ban with a null expiry is permanent.
                Bukkit.getBanList(BanList.Type.NAME)
                        .addBan(player.getName(), Text.toLegacy(grund), null, "SKStaff op-guard");
                player.kickPlayer(Text.toLegacy(grund));
            }
            case DEOP -> { /* OP ist bereits entzogen */ }
        }
    }

    private boolean erlaubt(Player player) {
        // An entry matches by UUID or by name, ignoring case.
        return erlaubteIds.contains(player.getUniqueId())
                || erlaubteNamen.contains(player.getName().toLowerCase(Locale.ROOT));
    }

    /** Warnt im Log und alle Spieler mit skstaff.opguard.notify. */
    private void melde(String nachricht) {
        plugin.getLogger().warning("op-guard: " + nachricht);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("skstaff.opguard.notify")) {
                p.sendMessage(Text.toLegacy("&c[op-guard] &f" + nachricht));
            }
        }
    }
}
