// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One listener method of a plug-in, as registered in a {@link org.bukkit.event.HandlerList}. */
public class RegisteredListener {
    /** Calls the listener method. */
    public interface Executor {
        void execute(Listener listener, Event event) throws Exception;
    }

    private final Listener listener;
    private final EventPriority priority;
    private final Plugin plugin;
    private final Executor executor;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, Executor executor, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.priority = priority;
        this.plugin = plugin;
        this.executor = executor;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }

    /**
     * Any exception from the listener passes out as it is, while Bukkit's callEvent declares only
     * EventException, which its executors wrap failures in.
     */
    public void callEvent(Event event) throws Exception {
        if (event instanceof Cancellable c && c.isCancelled() && ignoreCancelled) return;
        executor.execute(listener, event);
    }
}
