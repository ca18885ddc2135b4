// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) { return this == TRUE || this == OP && op || this == NOT_OP && !op; }

    public static PermissionDefault getByName(String name) {
        // Bukkit also accepts operator, isop and admin forms, and strips every character except
        // letters and !.
        return switch (name.toLowerCase(Locale.ROOT).replace("_", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op" -> OP;
            case "notop", "!op" -> NOT_OP;
            default -> null;
        };
    }
}
