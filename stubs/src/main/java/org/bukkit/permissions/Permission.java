// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.permissions;

import java.util.Map;

/** A permission declared in a plugin.yml: its default and its children. */
public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
        this.children = children;
    }

    public String getName() { return name; }
    public Map<String, Boolean> getChildren() { return children; }
    public PermissionDefault getDefault() { return defaultValue; }
}
