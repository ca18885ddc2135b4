package net.beltaza.staff;

import java.util.Map;
import java.util.UUID;

import net.beltaza.staff.lib.text.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Staff chat.
 *
 * <p>A message beginning with the configured prefix character goes to staff instead of the public
 * chat. A sticky toggle makes every message staff chat, and a command with a message sends a single
 * one.
 */
final class StaffChat implements Listener {

    private final StaffPlugin plugin;

    StaffChat(final StaffPlugin plugin) {
        this.plugin = plugin;
    }

    /** Whether the player's staff chat toggle is on. */
    boolean on(final UUID id) {
        return plugin.store().is(id, StaffStore.Flag.STAFFCHAT);
    }

    /** Flips the toggle, tells the player, and plays the matching cue. */
    void toggle(final Player player) {
        final boolean now = plugin.store().toggle(player.getUniqueId(), StaffStore.Flag.STAFFCHAT);
        plugin.tell(player, now ? "sc-on" : "sc-off");
        plugin.cue(player, now ? "toggle-on" : "toggle-off");
    }

    /** Formats {@code message} with the staff chat format and broadcasts it to the team. */
    void send(final CommandSender sender, final String message) {
        final Settings settings = plugin.settings();
        // Two passes: {player} is filled before the message goes in, so a {player} typed by the
        // sender stays literal text.
        String line = Text.apply(settings.staffchatFormat, Map.of("player", plugin.nameOf(sender)));
        line = Text.apply(line, Map.of("message", message));
        line = Text.chat(line);
        // The console copy has colour codes stripped.
        if (settings.staffchatLogToConsole) plugin.getLogger().info(Text.strip(line));
        // No one excluded: the sender sees their own line too.
        plugin.sendTo(line, viewer -> plugin.has(viewer, settings.permStaffchat), null);
    }

    /**
     * LOWEST runs before the other priorities. ignoreCancelled skips messages another LOWEST
     * handler already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(final AsyncPlayerChatEvent event) {
        final Settings settings = plugin.settings();
        if (!settings.staffchatEnabled) return;

        final Player player = event.getPlayer();
        final String message = event.getMessage();
        // '\0' turns the prefix off. Length over 1 keeps a lone prefix character in public chat;
        // with '#' as prefix, "#hi" sends "hi".
        final boolean prefixed = settings.staffchatPrefixChar != '\0'
                && message.length() > 1
                && message.charAt(0) == settings.staffchatPrefixChar;
        final boolean toggled = on(player.getUniqueId());
        if (!prefixed && !toggled) return;

        // A toggle that outlived its permission quietly switches itself off rather than swallowing text.
        if (!plugin.has(player, settings.permStaffchat)) {
            // Only the toggle is cleared. A prefixed message from someone without permission falls
            // through to public chat unchanged.
            if (toggled) plugin.store().set(player.getUniqueId(), StaffStore.Flag.STAFFCHAT, false);
            return;
        }

        event.setCancelled(true);
        // Only a prefixed message loses its first character and surrounding spaces. A toggled
        // message without the prefix is sent exactly as typed.
        send(player, prefixed ? message.substring(1).trim() : message);
    }
}
