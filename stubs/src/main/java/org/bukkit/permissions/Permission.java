// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.permissions;

/** A permission declared in a plugin.yml, with its default. */
public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
}
