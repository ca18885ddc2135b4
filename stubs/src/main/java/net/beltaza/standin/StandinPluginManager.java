// Stand-in of the Minecraft host: plug-ins, their listeners and permissions (own code).
package net.beltaza.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    final JavaPluginLoader loader;
    final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    /** Plug-in instances whose commands are in the command map already (enabling again keeps them). */
    private final Set<Plugin> withCommands = new HashSet<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        for (Permission p : plugin.getDescription().getPermissions()) permissions.put(p.getName().toLowerCase(Locale.ROOT), p);
    }

    void clear() {
        plugins.clear();
        permissions.clear();
        withCommands.clear();
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void callEvent(Event event) {
        // No thread check is made. Bukkit's SimplePluginManager throws IllegalStateException when
        // an asynchronous event is fired from the main thread or a synchronous one from another
        // thread.
        for (RegisteredListener registration : handlers(event.getClass()).getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) continue;
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof InvocationTargetException && ex.getCause() != null ? ex.getCause() : ex;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + registration.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    /** Every public or own method with @EventHandler and one event parameter, at its priority. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(java.util.List.of(listener.getClass().getMethods()));
        methods.addAll(java.util.List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlers(type).register(new RegisteredListener(listener, (l, event) -> {
                if (type.isInstance(event)) method.invoke(l, event);
            }, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException next) {
                // declared further up
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException(e.toString());
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin) {
            if (withCommands.add(plugin)) server.getCommandMap().registerAll(plugin.getName(), PluginCommandYamlParser.parse(plugin));
            loader.enablePlugin(plugin);
        } else {
            server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            plugin.onEnable();
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin) {
            loader.disablePlugin(plugin);
        } else {
            server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            plugin.onDisable();
        }
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        if (PlaceholderAPIPlugin.getInstance() != null) PlaceholderAPIPlugin.getInstance().unregisterAll(plugin);
    }

    /** An explicit permission, else the plug-ins' declared default (op, true, false, not op); an undeclared permission needs op. */
    public boolean hasPermission(boolean op, Map<String, Boolean> explicit, String name) {
        String perm = name.toLowerCase(Locale.ROOT);
        Permission p = permissions.get(perm);
        // Child permissions are not followed. Bukkit's PermissibleBase also grants the children
        // declared under a granted permission, so a grant of the parent alone does not pass a
        // check on a child here.
        return explicit.containsKey(perm) ? explicit.get(perm) : p != null ? p.getDefault().getValue(op) : op;
    }
}
