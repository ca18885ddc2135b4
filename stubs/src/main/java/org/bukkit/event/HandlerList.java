// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, in priority order. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    /**
     * Registering the same listener again just adds it twice here; Bukkit throws
     * IllegalStateException instead.
     */
    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> sorted = new ArrayList<>(handlers);
        sorted.add(listener);
        sorted.sort(Comparator.comparingInt(l -> l.getPriority().ordinal()));
        handlers.clear();
        handlers.addAll(sorted);
    }

    public RegisteredListener[] getRegisteredListeners() { return handlers.toArray(new RegisteredListener[0]); }
    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.handlers.removeIf(r -> r.getPlugin() == plugin); }
    public static void unregisterAll(Listener listener) { for (HandlerList h : ALL) h.handlers.removeIf(r -> r.getListener() == listener); }
}
