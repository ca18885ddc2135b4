package net.beltaza.staff;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Player nicknames. A nickname replaces the display name and, if enabled, the
 * player list name; the real username stays unchanged.
 */
final class Nick implements Listener {

    private final StaffPlugin plugin;
    /** Who has a custom display name from us and must be reset again. */
    private final Set<UUID> displayApplied = ConcurrentHashMap.newKeySet();
    /**
     * Players whose player list name this class set. Tracked apart from the display name because
     * the tab-list option can be switched off while the nick itself stays.
     */
    private final Set<UUID> listApplied = ConcurrentHashMap.newKeySet();

    Nick(StaffPlugin plugin) { this.plugin = plugin; }

    /** Start-up: applies the nickname of every online player again. */
    void start() {
        plugin.forEachOnline(this::apply);
    }

    /**
     * Sets the display name (and player list name) of the player matching their nickname
     * record - or removes it again, if that record is gone, or if nicknames are switched
     * off.
     */
    void apply(Player player) {
        // apply can run later through the scheduler, after the player has left, so offline players
        // are skipped.
        if (!player.isOnline()) return;
        Settings s = plugin.settings();
        UUID id = player.getUniqueId();
        // With nicknames switched off, every player counts as having no record, so names applied
        // earlier are reset by the branch below.
        String nick = s.nickEnabled ? plugin.store().nick(id) : null;
        if (nick == null) {
            // Only names this class applied are reset, so players who never had a nick keep
            // whatever names they already have.
            if (displayApplied.remove(id)) player.setDisplayName(null);
            if (listApplied.remove(id)) {
                player.setPlayerListName(null);
                plugin.vanish().refreshTag(player);
            }
            return;
        }
        String shown = shown(nick);
        player.setDisplayName(shown);
        displayApplied.add(id);
        if (s.nickTabList) {
            player.setPlayerListName(shown);
            listApplied.add(id);
            plugin.vanish().refreshTag(player);
        } else if (listApplied.remove(id)) {
            player.setPlayerListName(null);
            plugin.vanish().refreshTag(player);
        }
    }

    /**
     * The shown form of a nick. If it contains colour codes, a reset is appended so the
     * formatting does not carry over into following text.
     */
    static String shown(String nick) {
        String colored = Text.chat(nick);
        // If Text.chat changes nothing, the nick has no codes and is returned unaltered. Otherwise
        // the reset is appended.
        return colored.equals(nick) ? nick : colored + "§r";
    }

    /**
     * Sets or removes someone's nick. "off" or "reset" removes it. Colour codes are kept
     * only for senders with the colour permission; validation uses the nick without them.
     */
    void change(CommandSender sender, Player target, String wanted) {
        Settings s = plugin.settings();
        // False for the console and for any other sender who is not the target.
        boolean self = sender instanceof Player p && p.getUniqueId().equals(target.getUniqueId());
        UUID id = target.getUniqueId();
        String realName = target.getName();
        // Locale.ROOT keeps the "off"/"reset" match independent of the server's default locale.
        String lower = wanted.toLowerCase(Locale.ROOT);

        if (lower.equals("off") || lower.equals("reset")) {
            // A null result means no nick was stored, so there is nothing to reset.
            if (plugin.store().removeNick(id) == null) {
                plugin.tell(sender, self ? "nick-none" : "nick-none-other", Map.of("player", realName));
                plugin.cueIfPlayer(sender, "deny");
                return;
            }
            if (self) plugin.tell(sender, "nick-reset", Map.of("player", realName));
            else {
                plugin.tell(sender, "nick-reset-other", Map.of("player", realName));
                plugin.tellLater(target, "nick-target-reset",
                        Map.of("player", realName, "staff", plugin.nameOf(sender)), null);
            }
            plugin.cueIfPlayer(sender, "toggle-off");
            // Runs after the store change, so apply sees the removed record and resets the names.
            Scheduler.atEntity(plugin, target, () -> apply(target));
            return;
        }

        // Without the colour permission the codes are stripped from what gets stored. nick is
        // always stripped, so validation, length and name checks see only the visible text. For
        // example, a nick of a single code plus "Bob" has length 3.
        String raw = plugin.has(sender, s.permNickColor) ? wanted : Text.strip(wanted);
        String nick = Text.strip(raw);
        // A nick made only of colour codes ends up empty here and is rejected.
        if (nick.isEmpty() || !s.nickAllowed.matcher(nick).matches()) {
            plugin.tell(sender, "nick-invalid", Map.of("nick", nick));
            plugin.cueIfPlayer(sender, "deny");
            return;
        }
        if (nick.length() > s.nickMaxLength) {
            plugin.tell(sender, "nick-too-long", Map.of("max", String.valueOf(s.nickMaxLength)));
            plugin.cueIfPlayer(sender, "deny");
            return;
        }
        if (s.nickBlockRealNames && takenByOther(nick, target)) {
            plugin.tell(sender, "nick-taken", Map.of("nick", nick));
            plugin.cueIfPlayer(sender, "deny");
            return;
        }
        // The stored nick is raw, so it keeps permitted colour codes.
        plugin.store().setNick(id, realName, raw);
        Map<String, String> values = Map.of("player", realName, "nick", raw, "staff", plugin.nameOf(sender));
        if (self) plugin.tell(sender, "nick-set", values);
        else {
            plugin.tell(sender, "nick-set-other", values);
            plugin.tellLater(target, "nick-target-set", values, null);
        }
        plugin.cueIfPlayer(sender, "toggle-on");
        Scheduler.atEntity(plugin, target, () -> apply(target));
    }

    /**
     * Is the nick already used by someone else? Online players, known names from
     * storage and other players' nicks all count; the target's own name does not.
     */
    private boolean takenByOther(String nick, Player target) {
        UUID id = target.getUniqueId();
        // A player may use their own real name, in any case.
        if (nick.equalsIgnoreCase(target.getName())) return false;
        Player online = Bukkit.getPlayerExact(nick);
        if (online != null && !online.getUniqueId().equals(id)) return true;
        // Any stored id under this name that is not the target blocks it, even when that player is
        // offline.
        for (UUID known : plugin.store().idsNamed(nick).keySet()) {
            if (!known.equals(id)) return true;
        }
        UUID owner = plugin.store().nickOwner(nick);
        return owner != null && !owner.equals(id);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Players without a record need nothing. The tracking sets were already cleared on quit.
        if (plugin.store().nick(p.getUniqueId()) != null) apply(p);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Tracking ends with the session; the next join applies the nick again from the store.
        displayApplied.remove(id);
        listApplied.remove(id);
    }
}
