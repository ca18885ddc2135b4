package net.beltaza.staff;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.platform.Teleports;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Unsichtbar andere beobachten, und sauber wieder herauskommen.
 *
 * <p>Beim Beobachten wechselt der Staff in den Spectator-Modus. Ort, Spielmodus
 * und Flugzustand von vorher werden als Rückkehrpunkt gemerkt - auch im
 * {@link StaffStore}, damit er einen Quit oder Neustart übersteht.
 */
final class Spectate implements Listener {

    /** Ticks zwischen dem Verstecken und dem Wechsel in den Spectator-Modus. */
    private static final long HIDE_TICKS = 3;

    /**
     * Wie lange nach einem Weltwechsel ein Wechsel aus dem Spectator-Modus
     * heraus abgefangen wird.
     */
    private static final long WORLD_CHANGE_GRACE_MILLIS = 2_000L;

    private final StaffPlugin plugin;

    /** Eine laufende Beobachtung: Rückkehrpunkt, Ziel und Zustand. */
    private static final class Watch {
        /**
         * This is fixed when watching starts. Switching targets never replaces the original return
         * point.
         */
        final StaffStore.Return vorher;

        /**
         * Wohin geschaut wird - als UUID und Name, nicht als {@link Player};
         * der Spieler wird bei Bedarf frisch vom Server geholt.
         */
        volatile UUID ziel;
        /**
         * The name is kept so that messages still work when the target is offline.
         */
        volatile String zielName;

        /** Ob der Spectator-Modus tatsächlich gesetzt ist - nicht bloß beschlossen. */
        volatile boolean stattfindet;
        /**
         * This is set while the return teleport runs. It makes watch() and a second end() do
         * nothing, and it is cleared again only if the return fails.
         */
        volatile boolean entfernend;

        /** Wann zuletzt ein Weltwechsel im Spectator-Modus gesehen wurde. */
        volatile long letzterWeltwechsel;

        Watch(StaffStore.Return vorher, Player ziel) {
            this.vorher = vorher;
            this.ziel = ziel.getUniqueId();
            this.zielName = ziel.getName();
        }
    }

    /** Wer gerade beobachtet, mit seinem Rückkehrpunkt. */
    private final Map<UUID, Watch> schauen = new ConcurrentHashMap<>();

    /** Spieler, deren fehlende Rückkehrwelt schon gemeldet wurde - die Warnung kommt nur einmal. */
    private final Set<UUID> bekannteSorgen = ConcurrentHashMap.newKeySet();

    Spectate(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return ob dieser Staff gerade beobachtet. */
    boolean spectating(UUID spieler) {
        return schauen.containsKey(spieler);
    }

    /** Übernimmt die aktuellen Einstellungen. */
    void start() {
        Settings cfg = plugin.settings();
        // The tab mask is needed only when spectating is on without spectateVanish, the case in
        // which watch() masks the tab entry instead of hiding the player.
        if (cfg.spectateEnabled && !cfg.spectateVanish) plugin.tabMask().arm();

        if (!cfg.spectateEnabled) {
            // Ausgeschaltet: alle laufenden Beobachtungen beenden.
            for (UUID spieler : List.copyOf(schauen.keySet())) {
                Player p = Bukkit.getPlayer(spieler);
                // end() runs on each watcher's own entity thread.
                if (p != null) Scheduler.atEntity(plugin, p, () -> end(p));
            }
        }

        // Offene Rückkehrpunkte von Spielern einlösen, die gerade nicht beobachten.
        plugin.forEachOnline(p -> {
            // Players who are still watching are skipped, because their stored point belongs to
            // the live watch.
            if (!schauen.containsKey(p.getUniqueId())
                    && plugin.store().spectateReturn(p.getUniqueId()) != null) bringBack(p);
        });
    }

    /** Setzt beim Herunterfahren alle Beobachter sofort zurück. */
    void shutdown() {
        // This teleports directly through backNow because scheduled callbacks would no longer run
        // during shutdown.
        for (var eintrag : schauen.entrySet()) {
            Player p = Bukkit.getPlayer(eintrag.getKey());
            if (p == null) continue;
            StaffStore.Return v = eintrag.getValue().vorher;
            try {
                boolean weg = backNow(p, v);
                // Mode, visibility and flight are restored even when the teleport failed.
                giveBack(p, v, Leaving.SHUTDOWN);
                // Schlug der Teleport fehl, bleibt der Rückkehrpunkt für den nächsten Join.
                if (weg) plugin.store().forgetReturn(p.getUniqueId());
            } catch (RuntimeException ex) {
                plugin.getLogger().warning(p.getName()
                        + " was spectating and could not be put back on shutdown - "
                        + "that happens on their next join: " + ex);
            }
        }
        schauen.clear();
    }

    /**
     * Beginnt das Beobachten von {@code ziel}, wechselt das Ziel oder beendet
     * es, wenn dasselbe Ziel erneut gewählt wird.
     */
    void watch(Player p, Player ziel) {
        UUID spieler = p.getUniqueId();

        Watch laufend = schauen.get(spieler);
        if (laufend != null) {
            // Die Rückkehr läuft schon.
            if (laufend.entfernend) return;

            // Dasselbe Ziel noch einmal: beenden.
            if (ziel.getUniqueId().equals(laufend.ziel)) {
                end(p);
                return;
            }
            // Ziel wechseln; ist der Spectator-Modus noch nicht gesetzt, übernimmt enter das neue Ziel.
            laufend.ziel = ziel.getUniqueId();
            laufend.zielName = ziel.getName();
            if (!laufend.stattfindet) return;

            // Der Spielmodus kann inzwischen verloren gegangen sein.
            if (p.getGameMode() != GameMode.SPECTATOR) p.setGameMode(GameMode.SPECTATOR);
            moveTo(p, laufend);
            return;
        }

        boolean spectateVanish = plugin.settings().spectateVanish;
        // The return point is taken before anything changes, so it records the mode and flight
        // from before spectating.
        Location vorher = p.getLocation();
        World welt = vorher.getWorld();
        // keepVanish also skips the delayed path below, and giveBack then leaves visibility alone.
        StaffStore.Return v = new StaffStore.Return(welt.getUID(), welt.getName(),
                vorher.getX(), vorher.getY(), vorher.getZ(),
                vorher.getYaw(), vorher.getPitch(),
                p.getGameMode(), p.getAllowFlight(), p.isFlying(),
                // Ohne spectateVanish wird gar nicht versteckt; sonst bleibt, wer schon versteckt war, es auch danach.
                !spectateVanish || plugin.vanish().hidden(p));

        Watch wach = new Watch(v, ziel);
        // The watch is registered before the delay, so a repeated /spectate during it switches the
        // target instead of starting a second watch.
        schauen.put(spieler, wach);
        // Zuerst den Rückkehrpunkt sichern, damit er einen Absturz übersteht.
        plugin.store().rememberReturn(spieler, v);
        // The tab entry is given the mode from before spectating. giveBack unmasks it.
        if (!spectateVanish) plugin.tabMask().mask(spieler, v.mode());

        // The player is already hidden or is not being hidden at all, so the mode switches
        // immediately.
        if (v.keepVanish()) {
            enter(p, wach);
            return;
        }

        plugin.vanish().set(p, true);

        // Dem Verstecken ein paar Ticks Vorsprung geben, bevor der Spielmodus wechselt.
        Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, p, () -> {
            // The identity check drops the task if the player left, the watch was replaced, or
            // end() began during the delay.
            if (!p.isOnline() || schauen.get(spieler) != wach || wach.entfernend) return;
            enter(p, wach);
        }), HIDE_TICKS);
    }

    /**
     * Setzt den Spectator-Modus und prüft, ob er gegriffen hat. Wurde der
     * Wechsel verhindert, wird die Beobachtung vollständig zurückgenommen.
     */
    private void enter(Player p, Watch wach) {
        // A cancelled mode change leaves the old mode, and reading the mode back detects that.
        p.setGameMode(GameMode.SPECTATOR);
        if (p.getGameMode() != GameMode.SPECTATOR) {
            // The two-argument remove deletes only this watch, never a newer one.
            schauen.remove(p.getUniqueId(), wach);
            plugin.store().forgetReturn(p.getUniqueId());
            plugin.tabMask().unmask(p.getUniqueId());
            // The player is revealed only if watch() hid them.
            if (!wach.vorher.keepVanish()) plugin.vanish().set(p, false);
            plugin.tell(p, "spectate-blocked");
            plugin.cue(p, "deny");
            return;
        }
        // This is set only after the mode is confirmed. Target switches and the world-change
        // guards depend on it.
        wach.stattfindet = true;
        moveTo(p, wach);
    }

    /**
     * Teleportiert zum aktuellen Ziel. Die Position des Ziels wird auf dessen
     * Thread gelesen, der Teleport läuft auf dem des Beobachters.
     */
    private void moveTo(Player p, Watch wach) {
        UUID ziel = wach.ziel;
        String zielName = wach.zielName;

        // The target is looked up fresh by UUID, because the old Player object may be stale.
        Player zielSpieler = Bukkit.getPlayer(ziel);
        if (zielSpieler == null) {
            plugin.tell(p, "not-online", Map.of("player", zielName));
            plugin.cue(p, "deny");
            return;
        }

        releaseCamera(p); // Kamera vor dem Teleport vom alten Ziel lösen

        Scheduler.atEntity(plugin, zielSpieler, () -> {
            if (!zielSpieler.isOnline()) {
                plugin.tellLater(p, "not-online", Map.of("player", zielName), "deny");
                return;
            }
            Location zielOrt = zielSpieler.getLocation().clone();
            Scheduler.atEntity(plugin, p, () -> {
                // Checked again after the thread hop, since the watch may have ended or the target
                // changed in the meantime.
                if (!current(p, wach) || !ziel.equals(wach.ziel)) return;
                // The result is handled back on the watcher's entity thread.
                Teleports.nach(plugin, p, zielOrt, ok -> Scheduler.atEntity(plugin, p, () -> {
                    arrived(p, zielSpieler, wach, ziel, zielName, ok);
                }));
            });
        });
    }

    /**
     * Abschluss nach dem Teleport - nur, wenn die Beobachtung noch läuft und
     * das Ziel sich unterwegs nicht geändert hat.
     */
    private void arrived(Player p, Player zielSpieler, Watch wach, UUID ziel,
                         String zielName, boolean ok) {
        // Checked again, because the teleport completes later and the watch may have ended or
        // moved on.
        if (!current(p, wach) || !ziel.equals(wach.ziel)) return;

        if (!ok) {
            plugin.tell(p, "teleport-failed", Map.of("player", zielName));
            plugin.cue(p, "deny");
            return;
        }

        // Der Spielmodus kann unterwegs verloren gegangen sein.
        if (p.getGameMode() != GameMode.SPECTATOR) p.setGameMode(GameMode.SPECTATOR);

        if (plugin.settings().spectateLockCamera && zielSpieler.isOnline()
                && p.getGameMode() == GameMode.SPECTATOR) {
            try {
                p.setSpectatorTarget(zielSpieler);
            } catch (RuntimeException ex) {
                // Kamera-Bindung ist nur ein Extra; scheitert sie, bleibt es beim freien Beobachten.
            }
        }
        plugin.tell(p, "spectate-on", Map.of("player", zielName));
        plugin.cue(p, "toggle-on");
    }

    /** Beendet das Beobachten und bringt den Spieler zurück. */
    void end(Player p) {
        Watch wach = schauen.get(p.getUniqueId());
        // Ein zweiter Aufruf während der Rückkehr wird ignoriert.
        if (wach == null || wach.entfernend) return;
        // This is set before the teleport, so watch() and a second end() ignore the player while
        // the return runs.
        wach.entfernend = true;

        Location stelle = rueckkehrOrt(wach.vorher);
        if (stelle == null) {               // Welt verschwunden: der Spieler bleibt, wo er ist
            finish(p, wach, "spectate-stay-here");
            return;
        }
        releaseCamera(p);
        // The watch stays in the map until the teleport result arrives. finish removes it.
        Teleports.nach(plugin, p, stelle, ok -> Scheduler.atEntity(plugin, p, () -> {
            if (ok) {
                finish(p, wach, "spectate-off");
                return;
            }
            // Rückkehr gescheitert: die Beobachtung bleibt bestehen und kann erneut beendet werden.
            if (p.isOnline() && schauen.get(p.getUniqueId()) == wach) {
                // Cleared so the player can try /spectate again to end it.
                wach.entfernend = false;
                plugin.tell(p, "spectate-back-failed");
                plugin.cue(p, "deny");
            }
        }));
    }

    /** Stellt den alten Zustand her, sofern die Beobachtung noch eingetragen ist. */
    private void finish(Player p, Watch wach, String sage) {
        // Returns false if a newer watch replaced this one or it was already finished, so nothing
        // is restored twice. An offline player keeps the stored point for their next join.
        if (!schauen.remove(p.getUniqueId(), wach) || !p.isOnline()) return;
        giveBack(p, wach.vorher, Leaving.NO);
        // The point is forgotten only after the state has been restored.
        plugin.store().forgetReturn(p.getUniqueId());
        plugin.tell(p, sage);
        plugin.cue(p, "toggle-off");
    }

    // ---------------------------------------------------------------- Rückkehr

    /** Löst einen gespeicherten Rückkehrpunkt ein, etwa nach einem Neustart oder Rejoin. */
    private void bringBack(Player p) {
        UUID spieler = p.getUniqueId();
        StaffStore.Return v = plugin.store().spectateReturn(spieler);
        // Checked again because this method also runs from scheduled tasks.
        if (v == null || !p.isOnline() || schauen.containsKey(spieler)) return;

        // Ohne Welt bleibt der Rückkehrpunkt stehen.
        Location stelle = rueckkehrOrt(v);
        if (stelle == null) {
            // add returns false after the first time, so the warning is logged only once per
            // player.
            if (bekannteSorgen.add(spieler)) {
                plugin.getLogger().warning(p.getName()
                        + " has a /spectate return point in a world this server does not have ("
                        + v.worldName() + ") - left alone.");
            }
            return;
        }

        Teleports.nach(plugin, p, stelle, ok -> Scheduler.atEntity(plugin, p, () -> {
            // Inzwischen offline oder eine neue Beobachtung begonnen: nichts anfassen.
            if (!p.isOnline() || schauen.containsKey(spieler)) return;
            // The state is restored and the point forgotten even if the teleport failed. The
            // message then says the player stays where they are.
            giveBack(p, v, Leaving.NO);
            plugin.store().forgetReturn(spieler);
            plugin.tell(p, ok ? "spectate-restored" : "spectate-stay-here");
        }));
    }

    /** Aus welchem Anlass der alte Zustand zurückgegeben wird. */
    private enum Leaving { NO, QUIT, SHUTDOWN, JOIN }

    /** Stellt Kamera, Tab-Eintrag, Spielmodus, Sichtbarkeit und Flug aus dem Rückkehrpunkt wieder her. */
    private void giveBack(Player p, StaffStore.Return v, Leaving leaving) {
        releaseCamera(p);

        // Die Tab-Liste wird nur bei einem normalen Ende neu aufgebaut.
        boolean warMaskiert = plugin.tabMask().unmask(p.getUniqueId());
        if (p.getGameMode() != v.mode()) p.setGameMode(v.mode());
        if (warMaskiert && leaving == Leaving.NO) plugin.tabMask().refresh(p);

        // Nur aufdecken, wer vorher nicht versteckt war; bei Quit, Shutdown und Join ohne Ankündigung.
        if (!v.keepVanish() && plugin.vanish().vanished(p)) {
            switch (leaving) {
                case NO -> plugin.vanish().set(p, false);
                case QUIT -> plugin.vanish().revealQuietly(p, false);
                case JOIN, SHUTDOWN -> plugin.vanish().revealQuietly(p, true);
            }
        }

        p.setAllowFlight(v.allowFlight());
        // Flying is applied only together with allowFlight. A stored pair of allowFlight false and
        // flying true gives flying false.
        p.setFlying(v.allowFlight() && v.flying());
    }

    /**
     * Teleportiert sofort zurück.
     *
     * @return {@code true} bei Erfolg - und auch, wenn die Welt fehlt und es nichts zu tun gibt
     */
    private boolean backNow(Player p, StaffStore.Return v) {
        Location stelle = rueckkehrOrt(v);
        // A missing world reports true, so callers forget the return point as if the teleport had
        // succeeded.
        if (stelle == null) return true;

        releaseCamera(p);
        try {
            return p.teleport(stelle);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // -------------------------------------------------------------- Ereignisse

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // The watch is removed first, so pending callbacks fail current() and do nothing.
        Watch wach = schauen.remove(p.getUniqueId());
        if (wach == null) return;

        // Sofort zurücksetzen; der Rückkehrpunkt bleibt nur, wenn der Teleport fehlschlug.
        boolean weg = backNow(p, wach.vorher);
        giveBack(p, wach.vorher, Leaving.QUIT);
        // The point is forgotten only when the teleport succeeded. Otherwise the next join retries
        // it.
        if (weg) plugin.store().forgetReturn(p.getUniqueId());
    }

    /** Setzt beim Join so früh wie möglich zurück, wenn die Welt des Rückkehrpunkts vorhanden ist. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinEarly(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        StaffStore.Return v = plugin.store().spectateReturn(p.getUniqueId());
        // A missing world is left to bringBack, which keeps the point and logs the warning once.
        if (v == null || rueckkehrOrt(v) == null) return; // nichts zu retten: MONITOR übernimmt

        boolean weg = backNow(p, v);
        giveBack(p, v, Leaving.JOIN);
        // On failure the point stays, and onJoin at MONITOR retries it through bringBack.
        if (weg) {
            plugin.store().forgetReturn(p.getUniqueId());
            plugin.tell(p, "spectate-restored");
        }
    }

    /** Holt nach, was {@link #onJoinEarly} nicht erledigen konnte. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (plugin.store().spectateReturn(p.getUniqueId()) == null) return;
        // This is deferred to the player's entity thread, because bringBack teleports
        // asynchronously.
        Scheduler.atEntity(plugin, p, () -> bringBack(p));
    }

    /** Merkt sich Weltwechsel eines Beobachters im Spectator-Modus. */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        // Only changes between worlds are recorded.
        if (e.getTo() == null || e.getFrom().getWorld() == e.getTo().getWorld()) return;
        Watch wach = schauen.get(e.getPlayer().getUniqueId());
        if (wach != null && wach.stattfindet && !wach.entfernend
                && e.getPlayer().getGameMode() == GameMode.SPECTATOR) {
            wach.letzterWeltwechsel = System.currentTimeMillis();
        }
    }

    /**
     * Nach einem Weltwechsel kann der Spielmodus zurückgesetzt werden; in den
     * nächsten zwei Ticks wird der Spectator-Modus daher erneut gesetzt.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        Watch wach = schauen.get(p.getUniqueId());
        if (wach == null || !wach.stattfindet || wach.entfernend) return;

        // Nicht mehr im Spectator und kein frischer Weltwechsel: der Modus wurde bewusst verlassen.
        long jetzt = System.currentTimeMillis();
        // The grace window also counts: with a stamp at t and a world change at t+1500 ms outside
        // spectator mode, the mode is still set again.
        if (p.getGameMode() != GameMode.SPECTATOR && jetzt - wach.letzterWeltwechsel > WORLD_CHANGE_GRACE_MILLIS)
            return;
        // The timestamp is refreshed, so onGameModeChange cancels changes away from spectator mode
        // for the next 2000 ms.
        wach.letzterWeltwechsel = jetzt;

        // Two attempts, one and two ticks later, in case the reset happens after the first
        // attempt.
        for (long i = 1; i <= 2; i += 1) {
            Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, p, () -> {
                keepSpectatorAfterWorldChange(p, wach);
            }), i);
        }
    }

    /** Verhindert kurz nach einem Weltwechsel, dass der Beobachter aus dem Spectator-Modus fällt. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent e) {
        if (e.getNewGameMode() == GameMode.SPECTATOR) return;
        Watch wach = schauen.get(e.getPlayer().getUniqueId());
        if (wach == null || !wach.stattfindet || wach.entfernend) return;
        // end() sets entfernend first, so giveBack's own mode change is not cancelled here.
        if (System.currentTimeMillis() - wach.letzterWeltwechsel <= WORLD_CHANGE_GRACE_MILLIS) {
            e.setCancelled(true);
        }
    }

    /** Setzt den Spectator-Modus erneut, falls er nach einem Weltwechsel verloren ging. */
    private void keepSpectatorAfterWorldChange(Player p, Watch wach) {
        if (!current(p, wach) || !wach.stattfindet || p.getGameMode() == GameMode.SPECTATOR) return;
        p.setGameMode(GameMode.SPECTATOR);
    }

    /** Ob diese Beobachtung noch zum Spieler gehört und nicht gerade beendet wird. */
    private boolean current(Player p, Watch wach) {
        // The identity check rejects a watch that has since been replaced by a newer one.
        return p.isOnline() && schauen.get(p.getUniqueId()) == wach && !wach.entfernend;
    }

    /** Löst die Kamera von einem Spectator-Ziel. */
    private static void releaseCamera(Player p) {
        if (p.getGameMode() == GameMode.SPECTATOR && p.getSpectatorTarget() != null) p.setSpectatorTarget(null);
    }

    /** Ort des Rückkehrpunkts, oder {@code null}, wenn die Welt fehlt. */
    private static Location rueckkehrOrt(StaffStore.Return v) {
        // The world is looked up by UID, so a world recreated under the same name counts as
        // missing.
        World welt = Bukkit.getWorld(v.worldId());
        if (welt == null) return null;
        return new Location(welt, v.x(), v.y(), v.z(), v.yaw(), v.pitch());
    }
}
