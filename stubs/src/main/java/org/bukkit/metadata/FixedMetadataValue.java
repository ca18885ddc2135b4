// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.metadata;

import java.lang.ref.WeakReference;

import org.bukkit.plugin.Plugin;

/** A metadata value that never changes. */
public class FixedMetadataValue implements MetadataValue {
    private final WeakReference<Plugin> owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = new WeakReference<>(owningPlugin);
        this.value = value;
    }

    @Override public Object value() { return value; }
    @Override public Plugin getOwningPlugin() { return owningPlugin.get(); }
}
