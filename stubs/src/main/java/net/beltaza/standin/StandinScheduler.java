// Stand-in of the Minecraft host: the tick scheduler on the console-driven clock (own code).
package net.beltaza.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the main thread when their tick comes; async ones on one worker, and their tick waits for them. */
public class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Standin Scheduler Async");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    StandinScheduler(StandinServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final boolean async;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            this.next = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandinScheduler.this) {
                tasks.remove(this);
            }
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Plugin " + plugin.getDescription().getFullName() + " generated an exception while executing a task", t);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable task, boolean async, long delay, long period) {
        if (plugin == null || task == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, task, async, delay, period);
        tasks.add(t);
        return t;
    }

    /** Runs one tick: every task due now, in the order they were scheduled; then waits for the async ones. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task t : tasks) if (t.next <= tick) due.add(t);
        }
        List<Future<?>> running = new ArrayList<>();
        for (Task t : due) {
            if (t.cancelled) continue;
            synchronized (this) {
                if (t.period > 0) t.next += t.period;
                else tasks.remove(t);
            }
            if (t.async) running.add(worker.submit(t::run));
            else t.run();
        }
        // The tick waits here for its async tasks. Bukkit's CraftScheduler hands them to a thread
        // pool and does not wait, so there they can still be running while later ticks go on.
        for (Future<?> f : running) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                server.getLogger().log(Level.WARNING, "async task failed", e.getCause());
            }
        }
    }

    /** Whether a task that runs once is due on the next tick. */
    synchronized boolean oneShotDueNext() {
        for (Task t : tasks) if (t.period <= 0 && t.next <= tick + 1) return true;
        return false;
    }

    void shutdown() {
        synchronized (this) {
            tasks.clear();
        }
        worker.shutdownNow();
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin && (t.cancelled = true));
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, false, delay, -1); }
    /**
     * Any period below 1 repeats every tick here; CraftScheduler treats 0 as 1, but a negative
     * period makes the task run once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, false, delay, Math.max(1, period)); }
}
