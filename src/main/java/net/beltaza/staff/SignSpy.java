/*
 * Reports each written sign to staff who have switched on spying, with its lines and position.
 * toggle flips the SIGNSPY flag kept in the plugin's store and confirms with a message and sound.
 * onSign runs last and skips cancelled edits, so it sees the final lines. It joins the non-blank
 * lines and fills the configured format. It sends the result to every other player who has the
 * flag on and holds the permission.
 */
package net.beltaza.staff;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.beltaza.staff.lib.text.Text;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

/** SignSpy: meldet eingeschalteten Staff-Mitgliedern jedes beschriftete Schild. */
final class SignSpy implements Listener {

    private final StaffPlugin plugin;

    SignSpy(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    boolean on(UUID spieler) {
        // The on/off state lives in the store, not in this listener.
        return plugin.store().is(spieler, StaffStore.Flag.SIGNSPY);
    }

    void toggle(Player p) {
        // toggle returns the new state, which picks the matching message and sound.
        boolean an = plugin.store().toggle(p.getUniqueId(), StaffStore.Flag.SIGNSPY);
        plugin.tell(p, an ? "signspy-on" : "signspy-off");
        plugin.cue(p, an ? "toggle-on" : "toggle-off");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSign(SignChangeEvent e) {
        Settings cfg = plugin.settings();
        // A disabled feature or an empty format skips the work entirely.
        if (!cfg.signspyEnabled || cfg.signspyFormat.isEmpty()) return;
        // Niemand beobachtet - keine Arbeit pro beschriftetem Schild.
        if (plugin.store().with(StaffStore.Flag.SIGNSPY).isEmpty()) return;

        StringBuilder zeilen = new StringBuilder();
        // Lines are not colour-stripped here. Blank ones are dropped, and the rest are joined with
        // the configured separator, e.g. "a", "", "b" with " / " gives "a / b".
        for (String zeile : e.getLines()) {
            if (zeile == null || zeile.isBlank()) continue;
            if (zeilen.length() > 0) zeilen.append(cfg.signspySeparator);
            zeilen.append(zeile);
        }
        if (zeilen.length() == 0) return; // komplett leeres Schild ist uninteressant

        Player autor = e.getPlayer();
        UUID autorId = autor.getUniqueId();
        Block block = e.getBlock();

        Map<String, String> labels = new HashMap<>();
        labels.put("player", autor.getName());
        labels.put("world", block.getWorld().getName());
        labels.put("x", String.valueOf(block.getX()));
        labels.put("y", String.valueOf(block.getY()));
        labels.put("z", String.valueOf(block.getZ()));

        // Labels are applied first, and the sign lines go in only in the second pass.
        String format = Text.chat(Text.apply(Text.apply(cfg.signspyFormat, labels), Map.of("lines", zeilen.toString())));
        // Der Autor bekommt sein eigenes Schild nicht gemeldet.
        plugin.sendTo(format,
                an -> !an.getUniqueId().equals(autorId)
                        && on(an.getUniqueId()) && plugin.has(an, cfg.permSignspy), null);
    }
}
