// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event;

/** An event; listeners get it through the {@link HandlerList} of its class. */
public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }
}
