// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event;

/** An event; listeners get it through the {@link HandlerList} of its class. */
public abstract class Event {
    private final boolean async;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }
    public String getEventName() { return getClass().getSimpleName(); }
    public abstract HandlerList getHandlers();
    public final boolean isAsynchronous() { return async; }

    public enum Result { DENY, DEFAULT, ALLOW }
}
