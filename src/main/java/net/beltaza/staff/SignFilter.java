/*
 * Hides or blocks filtered words on signs as they are written, using the word lists and mode
 * switches in the plugin's current settings. onSign strips colour codes from each line and checks
 * it against the filter. It joins the visible lines into one text and remembers the first matching
 * word. On any hit it may log, and then either writes masked lines back or cancels the edit. It
 * then tells the author and may alert other players who hold the notify permission.
 */
package net.beltaza.staff;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.staff.lib.text.Text;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;

/** Maskiert oder sperrt Schilder mit gefilterten Wörtern. */
final class SignFilter implements Listener {

    private final StaffPlugin plugin;

    SignFilter(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at LOW, before SignSpy's MONITOR handler, so SignSpy sees masked lines and, because it
     * ignores cancelled events, never reports blocked signs.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSign(SignChangeEvent e) {
        Settings cfg = plugin.settings();
        SignWords filter = cfg.signFilter;
        if (!filter.active()) return;

        Player spieler = e.getPlayer();
        String bypass = filter.bypassPermission();
        // A blank bypass permission means no one is exempt.
        if (!bypass.isEmpty() && spieler.hasPermission(bypass)) return;

        String[] originalZeilen = e.getLines();
        // Non-blank stripped lines joined with " | ", e.g. "hi", "", "you" gives "hi | you"; used
        // for the log and the staff alert.
        StringBuilder gesehen = new StringBuilder();
        String erstesTreffer = null;
        String[] maskiert = new String[originalZeilen.length];

        for (int i = 0; i < originalZeilen.length; i++) {
            String zeile = originalZeilen[i] == null ? "" : ChatColor.stripColor(originalZeilen[i]);
            if (!zeile.isBlank()) {
                if (gesehen.length() > 0) gesehen.append(" | ");
                gesehen.append(zeile);
            }

            SignWords.Hit t = filter.check(zeile);
            // Only the first line's match names the word in the labels, but later lines are still
            // checked and masked.
            if (t != null && erstesTreffer == null) erstesTreffer = t.word();

            // Die maskierte Fassung wird nur im Maskier-Modus auf das Schild geschrieben.
            maskiert[i] = t == null ? originalZeilen[i] : t.cleaned();
        }

        // No line matched, so the event is left untouched.
        if (erstesTreffer == null) return; // nichts Auffälliges

        Block block = e.getBlock();
        Map<String, String> labels = new HashMap<>();
        labels.put("player", spieler.getName());
        labels.put("word", erstesTreffer);
        labels.put("world", block.getWorld().getName());
        labels.put("x", String.valueOf(block.getX()));
        labels.put("y", String.valueOf(block.getY()));
        labels.put("z", String.valueOf(block.getZ()));

        if (filter.logs()) {
            plugin.getLogger().info("Sign filter: " + spieler.getName()
                    + " at " + block.getWorld().getName()
                    + " " + block.getX() + " " + block.getY() + " " + block.getZ()
                    + " -> " + gesehen);
        }

        if (filter.masks()) {
            // Every line is rewritten; lines without a hit keep their original text, colour codes
            // included.
            for (int i = 0; i < maskiert.length; i++) e.setLine(i, maskiert[i]);
            plugin.tell(spieler, "sign-masked", labels);
        } else {
            e.setCancelled(true);
            plugin.tell(spieler, "sign-blocked", labels);
            plugin.cue(spieler, "deny");
        }

        if (filter.notifiesStaff()) {
            String vorlage = plugin.line("sign-filter-staff", labels);
            // An empty or missing staff template turns the alert off; returning is fine because
            // this is the last step.
            if (vorlage == null || vorlage.isEmpty()) return;
            // The joined lines are filled in separately, after the other labels have been applied.
            String meldung = Text.apply(vorlage, Map.of("lines", gesehen.toString()));
            String name = spieler.getName();
            plugin.sendTo(meldung,
                    an -> !an.getName().equals(name) && plugin.has(an, cfg.permNotify), null);
        }
    }
}
