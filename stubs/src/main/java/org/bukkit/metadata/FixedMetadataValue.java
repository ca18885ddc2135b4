// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.metadata;

import java.lang.ref.WeakReference;

import org.bukkit.plugin.Plugin;

/** A metadata value that never changes; only its owner is read. */
public class FixedMetadataValue implements MetadataValue {
    private final WeakReference<Plugin> owningPlugin;

    public FixedMetadataValue(Plugin owningPlugin, Object value) { this.owningPlugin = new WeakReference<>(owningPlugin); }

    @Override public Plugin getOwningPlugin() { return owningPlugin.get(); }
}
