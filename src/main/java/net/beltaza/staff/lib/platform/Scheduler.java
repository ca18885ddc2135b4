/*
 * Chooses once, at class load, between the Bukkit scheduler and Folia's schedulers, and sends
 * every kind of task to the matching one. The Folia schedulers are looked up and invoked by name
 * through call, which picks a public method by its name and argument types. consumer wraps each
 * Runnable wherever Folia expects a Consumer. Task hides whichever handle a repeating task returns
 * behind a single cancel method.
 */
package net.beltaza.staff.lib.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the right thread. On Folia the region schedulers are reached through reflection;
 * everywhere else the Bukkit scheduler runs everything on the main thread. Every method defers: the
 * task never runs inside the call.
 */
public final class Scheduler {

    /** A repeating task. */
    public interface Task {
        void cancel();
    }

    /**
     * Decided once from the presence of that class, so the choice stays fixed for as long as the
     * class is loaded.
     */
    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {}

    /** True on a Folia server. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task on the next tick (on Folia: on the global region). */
    public static void global(Plugin plugin, Runnable task) {
        if (FOLIA) call(globalScheduler(), "execute", plugin, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Runs the task on the entity's thread, on a later tick. On Folia, a task for an entity that is
     * already gone runs on the global region instead, as it would run on the main thread elsewhere.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, task);
            return;
        }
        // Passed to Folia as the retired callback, and also run directly when run returns null, so
        // the task still runs when the entity is gone.
        Runnable retired = () -> global(plugin, task);
        Object scheduled = call(call(entity, "getScheduler"), "run", plugin, consumer(task), retired);
        if (scheduled == null) retired.run();
    }

    /** Runs the task on the thread that owns the location, on a later tick. */
    public static void atLocation(Plugin plugin, Location location, Runnable task) {
        if (FOLIA) call(call(Bukkit.getServer(), "getRegionScheduler"), "execute", plugin, location, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Runs the task after the given number of ticks (at least one). */
    public static void later(Plugin plugin, Runnable task, long ticks) {
        // Delays below one tick are raised to one, so 0 and -5 both become 1.
        if (FOLIA) call(globalScheduler(), "runDelayed", plugin, consumer(task), Math.max(1, ticks));
        else Bukkit.getScheduler().runTaskLater(plugin, task, Math.max(1, ticks));
    }

    /** Runs the task after delay ticks, then every period ticks, until cancelled. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // On Folia, delay and period are raised to at least one tick, as in later.
            Object scheduled = call(globalScheduler(), "runAtFixedRate", plugin, consumer(task),
                    Math.max(1, delay), Math.max(1, period));
            // Cancelling also goes through call, on the handle Folia returned.
            return () -> call(scheduled, "cancel");
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }

    /** Runs the task off the main thread. */
    public static void async(Plugin plugin, Runnable task) {
        if (FOLIA) call(call(Bukkit.getServer(), "getAsyncScheduler"), "runNow", plugin, consumer(task));
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    // ---- Folia, through reflection ----

    private static Object globalScheduler() {
        return call(Bukkit.getServer(), "getGlobalRegionScheduler");
    }

    /** Folia's tasks take a Consumer of their ScheduledTask. */
    private static Consumer<Object> consumer(Runnable task) {
        return scheduledTask -> task.run();
    }

    /** Calls the public method of that name whose parameters accept the arguments. */
    static Object call(Object target, String name, Object... args) {
        // getMethods lists public methods, inherited ones included. The first match in its order
        // wins, so two overloads that both accept the arguments are not told apart.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), args)) {
                try {
                    // setAccessible lets a public method declared on a non-public implementation
                    // class be invoked, which would otherwise fail with IllegalAccessException.
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Exceptions thrown by the target are unwrapped: a RuntimeException is
                    // rethrown as is, and anything else is wrapped.
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("Could not call " + name + " on " + target.getClass(), e);
                }
            }
        }
        throw new IllegalStateException("No method " + name + " on " + target.getClass());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // A primitive parameter accepts any argument here, and invoke then unboxes it, so a
            // Long fits a long. A null argument matches no reference parameter.
            if (!types[i].isPrimitive() && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }

    private static boolean present(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
