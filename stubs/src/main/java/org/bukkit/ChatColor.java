// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

import java.util.regex.Pattern;

/** The legacy colour and format codes; only their removal is called. */
public enum ChatColor {
    ;

    private static final Pattern STRIP = Pattern.compile("(?i)\u00A7[0-9A-FK-ORX]");

    public static String stripColor(String input) { return input == null ? null : STRIP.matcher(input).replaceAll(""); }
}
