package net.beltaza.staff;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI read-outs of the staff state. The expansion is {@code %skstaff_*%}.
 *
 * <p>Player-less placeholders (the online count, open reports) resolve without a player; the rest
 * answer {@code ""} when there is no player. The per-viewer vanish tag lives in
 * {@link #onPlaceholderRequest}.
 */
final class StaffPlaceholders extends PlaceholderExpansion implements Relational {

    private final StaffPlugin plugin;

    private StaffPlaceholders(final StaffPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion, returning whether PlaceholderAPI accepted it. */
    static boolean register(final StaffPlugin plugin) {
        // The constructor is private, so this is the only way to create and register the
        // expansion.
        return new StaffPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        // Placeholders take the form %skstaff_<params>%.
        return "skstaff";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Stays registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(final OfflinePlayer player, final String params) {
        // Server-wide values first - they need no player at all.
        switch (params.toLowerCase(Locale.ROOT)) {
            case "online" -> {
                // What players actually see: the raw count minus the vanished.
                final int hidden = plugin.vanish().onlineVanished();
                // Clamped so the count can't go negative; with 3 online and 4 counted vanished, it
                // gives "0".
                return String.valueOf(Math.max(0, Bukkit.getOnlinePlayers().size() - hidden));
            }
            case "reports_open" -> { return String.valueOf(plugin.store().openReports().size()); }
            default -> { /* a player-scoped placeholder - below */ }
        }
        // A player-scoped key with no player gives "", so the text comes out blank instead of
        // staying as raw %…%.
        if (player == null) return "";

        final StaffStore store = plugin.store();
        // Both switches lowercase params, so keys match in any case.
        return switch (params.toLowerCase(Locale.ROOT)) {
            // These are read by UUID from the store, so they also answer for players who are
            // offline.
            case "vanished" -> String.valueOf(store.is(player.getUniqueId(), StaffStore.Flag.VANISHED));
            case "frozen" -> String.valueOf(store.isFrozen(player.getUniqueId()));
            case "staffchat" -> String.valueOf(store.is(player.getUniqueId(), StaffStore.Flag.STAFFCHAT));
            case "cmdspy" -> String.valueOf(store.is(player.getUniqueId(), StaffStore.Flag.CMDSPY));
            case "signspy" -> String.valueOf(store.is(player.getUniqueId(), StaffStore.Flag.SIGNSPY));
            // Honour the master switch: a stored nick only shows while the feature is enabled.
            case "nick" -> nick(player);
            case "vanish_tag" -> plugin.vanish().tagText(player.getUniqueId());
            default -> null; // unknown → PlaceholderAPI leaves the %…% text untouched
        };
    }

    /**
     * The viewer-relative hook: {@code vanish_tag} of a target resolves to its tag text for viewers
     * who can see vanished staff, and to nothing for everyone else.
     */
    @Override
    public String onPlaceholderRequest(final Player viewer, final Player target, final String params) {
        // Null for a missing player or any other key, following the same unknown-key convention as
        // onRequest.
        if (viewer == null || target == null) return null;
        if ("vanish_tag".equalsIgnoreCase(params))
            return plugin.has(viewer, plugin.settings().permVanishSee)
                    ? plugin.vanish().tagText(target.getUniqueId())
                    : "";
        return null;
    }

    private String nick(final OfflinePlayer player) {
        // With the feature off, the stored nick is ignored and the account name is used.
        final String saved = plugin.settings().nickEnabled ? plugin.store().nick(player.getUniqueId()) : null;
        if (saved != null) return Nick.shown(saved);
        final String name = player.getName();
        // An offline player whose name is unknown gives "".
        return name == null ? "" : name;
    }
}
