// Stand-in of PlaceholderAPI (the placeholder plug-in the host may run): only what the plug-in calls.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

/** A set of placeholders %<identifier>_<params>%, registered with PlaceholderAPI. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }

    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.register(this);
    }

    /** Null means: not a placeholder of this expansion, the text stays as it is. */
    public String onRequest(OfflinePlayer player, String params) { return null; }
}
