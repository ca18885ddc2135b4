/*
 * Teleports an entity and reports the outcome through a callback. On Folia it uses teleportAsync,
 * found by reflection; elsewhere it uses the plain teleport.
 */
package net.beltaza.staff.lib.platform;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Teleports that report whether they worked. */
public final class Teleports {

    private Teleports() {}

    /**
     * Teleports who to the location (on Folia asynchronously, as Folia requires) and then calls done
     * exactly once, with true on success. A refused or failed teleport gives false.
     */
    public static void nach(Plugin plugin, Entity who, Location to, Consumer<Boolean> done) {
        if (Scheduler.folia()) {
            CompletableFuture<?> future;
            try {
                // If the reflective call fails, done gets false at once, since there is no future
                // to wait on.
                future = (CompletableFuture<?>) Scheduler.call(who, "teleportAsync", to);
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Teleport failed: " + e);
                done.accept(false);
                return;
            }
            // done runs when the future completes, possibly on another thread; an error, or any
            // result other than TRUE, counts as failure.
            future.whenComplete((ok, error) -> done.accept(error == null && Boolean.TRUE.equals(ok)));
            return;
        }
        boolean ok;
        try {
            ok = who.teleport(to);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Teleport failed: " + e);
            ok = false;
        }
        // On this path done runs inside nach, on the calling thread.
        done.accept(ok);
    }
}
