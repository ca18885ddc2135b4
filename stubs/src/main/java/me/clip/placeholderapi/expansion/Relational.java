// Stand-in of PlaceholderAPI (the placeholder plug-in the host may run): only what the plug-in calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

/** An expansion with placeholders between two players: %rel_<identifier>_<params>%. */
public interface Relational {
    String onPlaceholderRequest(Player one, Player two, String identifier);
}
