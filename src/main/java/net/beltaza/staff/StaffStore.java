/*
 * Keeps the plugin's staff data in memory, in concurrent maps keyed by player UUID or report id,
 * and mirrors every change into a key-value Storage grouped by namespace. load() must run before
 * any query: it clears the maps and rebuilds them from storage. While doing so it purges closed
 * reports and address entries past their age limits, and re-seals addresses still stored in the
 * clear. The mutators change the map first and then queue the storage write plus a flush on one
 * writer thread, so saves reach storage in the order they were made. Addresses pass through
 * AddressSeal before they are stored, and shutdown() drains the queue before it closes storage.
 */
package net.beltaza.staff;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.beltaza.staff.lib.storage.Storage;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.GameMode;
import org.bukkit.plugin.Plugin;

/**
 * All staff data of the plugin - the memory maps are authoritative, every
 * save goes through a single background thread.
 * <p>
 * The switches of the staff mode, frozen players and the addresses are kept
 * per player UUID.
 */
final class StaffStore {

    /**
     * Each constant names one storage namespace. Records are keyed by the player UUID string,
     * except reports, which are keyed by their numeric id.
     */
    private static final String NS_PLAYERS = "staff-players";
    private static final String NS_FROZEN = "staff-frozen";
    private static final String NS_REPORTS = "staff-reports";
    private static final String NS_IPS = "staff-ips";
    private static final String NS_SPECTATE = "staff-spectate";
    private static final String NS_NICKS = "staff-nicks";

    /**
     * The most addresses one player keeps in the database. The newest ones
     * win, the oldest are dropped first.
     */
    private static final int MAX_ADDRESSES = 8;

    /**
     * The switches of the staff mode. Also their field name in the stored
     * record - renaming one orphans its data there.
     */
    enum Flag {
        VANISHED, STAFFCHAT, CMDSPY, SIGNSPY, VANISH_FLIGHT;

        /**
         * The stored field name is the constant in lower case, so VANISH_FLIGHT is stored as
         * "vanish_flight".
         */
        String field() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Load fills a missing "by" with an empty string and a missing or malformed "since" with 0.
     */
    record Frozen(String by, long since, boolean screenshare) {}

    /** One inspection request. */
    record Report(int id, UUID reporter, String reporterName,
            UUID target, String targetName, String reason,
            long time, boolean open, String handler, long handled) {

        /**
         * Records are immutable, so closing builds a copy. It keeps every other field and sets
         * open to false, the handler to the staff name and handled to the given time.
         */
        Report closedBy(String staff, long now) {
            return new Report(id, reporter, reporterName, target, targetName,
                    reason, time, false, staff, now);
        }
    }

    /** {@code time} is when the address was last seen with this account. */
    record Address(String ip, long time) {}

    /** The known addresses of a player, oldest first. */
    record Seen(String name, List<Address> addresses) {}

    /** Two accounts sharing an address, {@code ip} is the last shared one. */
    record Match(UUID id, String name, String ip, long time) {}

    /** Where one account came from: the newest address it was seen with. */
    record Known(UUID id, String name, String ip, long time) {}

    /** An account known to the address history. */
    record Account(UUID id, String name, long lastSeen) {}

    /** One stored address - {@code sealed} is the value as stored. */
    private record Stored(String sealed, long time) {}

    /** Everything that restores one player out of spectator mode. */
    record Return(UUID worldId, String worldName,
            double x, double y, double z, float yaw, float pitch,
            GameMode mode, boolean allowFlight, boolean flying,
            boolean keepVanish) {}

    private final Plugin plugin;
    private final Storage storage;

    /** Seals the stored addresses - null while no key could be loaded. */
    private final AddressSeal seal;

    /**
     * A player with no entry has every switch off. The values are concurrent key sets, so they can
     * be changed while other threads read them.
     */
    private final Map<UUID, Set<Flag>> flags = new ConcurrentHashMap<>();
    private final Map<UUID, Frozen> frozen = new ConcurrentHashMap<>();
    private final Map<Integer, Report> reports = new ConcurrentHashMap<>();
    /**
     * Holds only addresses that are readable here, oldest first. Entries sealed with a foreign key
     * stay in storage and never reach this map.
     */
    private final Map<UUID, Seen> seen = new ConcurrentHashMap<>();

    /** The return point of each spectating staff - memory and storage. */
    private final Map<UUID, Return> returns = new ConcurrentHashMap<>();

    /** The nickname of each player, colour codes included. */
    private final Map<UUID, String> nicks = new ConcurrentHashMap<>();

    /**
     * load() resets this to the highest stored report id plus one, so new reports continue the
     * stored numbering.
     */
    private final AtomicInteger nextReportId = new AtomicInteger(1);

    /**
     * A single thread runs the queued tasks one after another in submission order. A save followed
     * by a delete of the same key therefore reaches storage in that order.
     */
    private final ExecutorService writer = Executors
            .newSingleThreadExecutor(r -> new Thread(r, "SKStaff-Save"));

    StaffStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
        // The seal is loaded once for the store's lifetime. While it is null, no new address is
        // recorded and load rewrites no address record.
        this.seal = AddressSeal.load(plugin.getDataFolder(), plugin.getLogger());
    }

    /**
     * Replaces all in-memory state with the stored state. A closedKeepMs of zero or less keeps
     * every closed report. A retentionMs of zero or less treats every stored address as expired,
     * so each address record is deleted.
     */
    void load(long closedKeepMs, long retentionMs) {
        flags.clear();
        frozen.clear();
        reports.clear();
        seen.clear();
        returns.clear();
        nicks.clear();
        for (var record : storage.readAll(NS_PLAYERS).entrySet()) {
            UUID id = uuid(record.getKey());
            if (id == null) {
                continue;
            }
            // Builds the switches in an EnumSet first, then copies them into a concurrent set.
            // Players with no switch on are not put in the map at all, which is why the log's
            // player count covers only players with some switch on.
            Set<Flag> set = EnumSet.noneOf(Flag.class);
            for (Flag f : Flag.values()) {
                // Boolean.parseBoolean returns false for null, so a missing field counts as off.
                if (Boolean.parseBoolean(record.getValue().get(f.field()))) {
                    set.add(f);
                }
            }
            if (!set.isEmpty()) {
                flags.put(id, ConcurrentHashMap.newKeySet());
                flags.get(id).addAll(set);
            }
        }
        for (var record : storage.readAll(NS_FROZEN).entrySet()) {
            UUID id = uuid(record.getKey());
            if (id == null) {
                continue;
            }
            Map<String, String> rec = record.getValue();
            frozen.put(id, new Frozen(rec.getOrDefault("by", ""),
                    number(rec.get("since")),
                    Boolean.parseBoolean(rec.get("screenshare"))));
        }
        // All age checks in this load use this one instant, so the purges agree with each other.
        long now = System.currentTimeMillis();
        int maxId = 0;
        int purged = 0;
        for (var record : storage.readAll(NS_REPORTS).entrySet()) {
            int rid;
            // Report keys that are not integers are skipped and left in storage.
            try {
                rid = Integer.parseInt(record.getKey());
            } catch (NumberFormatException e) {
                continue;
            }
            Map<String, String> rec = record.getValue();
            UUID reporter = uuid(rec.get("reporter"));
            UUID target = uuid(rec.get("target"));
            // A report whose reporter or target is not a valid UUID is dropped from memory but not
            // deleted.
            if (reporter == null || target == null) {
                continue;
            }
            Report r = new Report(rid, reporter,
                    rec.getOrDefault("reporter_name", "?"), target,
                    rec.getOrDefault("target_name", "?"),
                    rec.getOrDefault("reason", ""), number(rec.get("time")),
                    !"closed".equalsIgnoreCase(rec.get("status")),
                    rec.getOrDefault("handler", ""), number(rec.get("handled")));
            // The maximum is taken before the purge check, so the id of a purged report still
            // moves the counter. A later report therefore cannot reuse that id during this
            // session.
            maxId = Math.max(maxId, rid);
            // For example, with closedKeepMs set to seven days, a report closed eight days ago is
            // deleted. A closed report with no stored handled time reads as 0 and is always past
            // the limit.
            if (!r.open() && closedKeepMs > 0 && now - r.handled() > closedKeepMs) {
                String key = record.getKey();
                // These background calls skip the per-write flush. A single flush is queued after
                // all of them at the end of load.
                writer.execute(() -> storage.delete(NS_REPORTS, key));
                purged++;
                continue;
            }
            reports.put(rid, r);
        }
        // With no stored reports, maxId stays 0 and numbering starts at 1.
        nextReportId.set(maxId + 1);
        int purgedIps = 0;
        int migratedIps = 0;
        int lockedIps = 0;
        for (var record : storage.readAll(NS_IPS).entrySet()) {
            UUID id = uuid(record.getKey());
            if (id == null) {
                continue;
            }
            // The raw stored key is reused, so the delete or rewrite targets the record exactly as
            // stored rather than a re-formatted UUID string.
            String key = record.getKey();
            String name = record.getValue().getOrDefault("name", "?");
            List<Address> kept = new ArrayList<>();
            // Sealed with a key that is not ours (ip-key.txt replaced, or a
            // shared database) - left alone, it simply ages out
            List<String> locked = new ArrayList<>();
            boolean dirty = false;
            for (Stored entry : unpacked(record.getValue().get("ips"))) {
                // An entry exactly retentionMs old still counts as valid.
                if (retentionMs > 0 && now - entry.time() <= retentionMs) {
                    // A cleartext entry is kept and marks the record dirty, so the rewrite below
                    // stores it sealed.
                    if (!AddressSeal.sealed(entry.sealed())) {
                        // An address in the clear - migrate it on the first
                        // load instead of orphaning the whole history
                        kept.add(new Address(entry.sealed(), entry.time()));
                        dirty = true;
                    } else {
                        // With no seal, every sealed entry is treated as locked.
                        String open = seal == null ? null : seal.open(entry.sealed());
                        if (open != null) {
                            kept.add(new Address(open, entry.time()));
                        } else {
                            // Not cleartext, but not ours either - keep the
                            // ciphertext verbatim for whoever owns the key
                            locked.add(entry.sealed() + '|' + entry.time());
                            lockedIps++;
                        }
                    }
                } else {
                    // An expired entry is dropped from memory and marks the record dirty, so the
                    // rewrite leaves it out.
                    dirty = true;
                }
            }
            // Nothing readable or locked is left, so the whole record is deleted instead of
            // rewritten as an empty value.
            if (kept.isEmpty() && locked.isEmpty()) {
                writer.execute(() -> storage.delete(NS_IPS, key));
                purgedIps++;
                continue;
            }
            // Without a key this session keeps the stored copy untouched, never
            // a file emptied of everything it cannot read
            if (dirty && seal != null) {
                // Readable entries come first, then the locked ones. Packed "A|5" plus locked
                // "X|3" gives "A|5,X|3".
                String value = packed(kept, seal);
                for (String entry : locked) {
                    value = value.isEmpty() ? entry : value + ',' + entry;
                }
                Map<String, String> rec = new LinkedHashMap<>();
                rec.put("name", name);
                rec.put("ips", value);
                // The map is built fresh on each pass, so every queued task writes its own record.
                writer.execute(() -> storage.write(NS_IPS, key, rec));
                migratedIps++;
            }
            // A record that holds only locked entries stays in storage but gets no entry in
            // memory.
            if (!kept.isEmpty()) {
                seen.put(id, new Seen(name, List.copyOf(kept)));
            }
        }
        if (lockedIps > 0) {
            plugin.getLogger().warning(lockedIps + " stored IP address(es) were"
                    + " locked with another key (ip-key.txt replaced, or"
                    + " another server shares this database) - left alone,"
                    + " they expire with check.ip-history-days.");
        }
        // A malformed return point is left out of memory but stays in storage.
        for (var record : storage.readAll(NS_SPECTATE).entrySet()) {
            UUID id = uuid(record.getKey());
            Return r = id == null ? null : unpackedReturn(record.getValue());
            if (r != null) {
                returns.put(id, r);
            }
        }
        for (var record : storage.readAll(NS_NICKS).entrySet()) {
            UUID id = uuid(record.getKey());
            String nick = record.getValue().get("nick");
            if (id != null && nick != null && !nick.isEmpty()) {
                nicks.put(id, nick);
            }
        }
        // One flush covers every purge and rewrite queued above. It is queued after them on the
        // same thread, so it runs last.
        if (purged > 0 || purgedIps > 0 || migratedIps > 0) {
            writer.execute(storage::flush);
        }
        // The player count covers only players with at least one switch on, and the report count
        // only open reports.
        plugin.getLogger().info("Loaded " + flags.size() + " player record(s),"
                + " " + frozen.size() + " frozen, " + openReports().size()
                + " open report(s), " + seen.size() + " address record(s)"
                + (returns.isEmpty() ? "" : ", " + returns.size()
                + " spectate return point(s)")
                + (nicks.isEmpty() ? "" : ", " + nicks.size() + " nickname(s)")
                + (purged > 0 ? ", " + purged + " old closed report(s) removed" : "")
                + (purgedIps > 0 ? ", " + purgedIps + " expired address record(s) removed" : "")
                + (migratedIps > 0 ? ", " + migratedIps + " address record(s) rewritten locked" : "")
                + ".");
    }

    /** Null on a malformed entry - one bad field costs only that spectator. */
    private static Return unpackedReturn(Map<String, String> rec) {
        UUID world = uuid(rec.get("world"));
        GameMode mode;
        try {
            // A missing mode becomes "", which valueOf rejects, so the entry is dropped.
            mode = GameMode.valueOf(rec.getOrDefault("mode", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (world == null) {
            return null;
        }
        // The number parsers throw NullPointerException on a missing field and
        // NumberFormatException on a malformed one. Both are caught, so either case drops the
        // entry.
        try {
            return new Return(world, rec.getOrDefault("world_name", "?"),
                    Double.parseDouble(rec.get("x")),
                    Double.parseDouble(rec.get("y")),
                    Double.parseDouble(rec.get("z")),
                    Float.parseFloat(rec.get("yaw")),
                    Float.parseFloat(rec.get("pitch")),
                    mode,
                    Boolean.parseBoolean(rec.get("allow_flight")),
                    Boolean.parseBoolean(rec.get("flying")),
                    Boolean.parseBoolean(rec.get("was_vanished")));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** The return point of a spectating staff, null while there is none. */
    Return spectateReturn(UUID id) {
        return returns.get(id);
    }

    /** Remembers where a player stood and saves it. */
    void rememberReturn(UUID id, Return at) {
        // Memory is updated at once and the save is queued. The field names written here must
        // match the ones unpackedReturn reads, and keepVanish is stored as "was_vanished".
        returns.put(id, at);
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("world", at.worldId().toString());
        rec.put("world_name", at.worldName());
        rec.put("x", String.valueOf(at.x()));
        rec.put("y", String.valueOf(at.y()));
        rec.put("z", String.valueOf(at.z()));
        rec.put("yaw", String.valueOf(at.yaw()));
        rec.put("pitch", String.valueOf(at.pitch()));
        rec.put("mode", at.mode().name());
        rec.put("allow_flight", String.valueOf(at.allowFlight()));
        rec.put("flying", String.valueOf(at.flying()));
        rec.put("was_vanished", String.valueOf(at.keepVanish()));
        write(NS_SPECTATE, id.toString(), rec, "the spectate return point of " + id);
    }

    /** Forgets a return point and removes it from storage in the background. */
    void forgetReturn(UUID id) {
        // Nothing is queued when there was no return point to forget.
        if (returns.remove(id) == null) {
            return;
        }
        String key = id.toString();
        // Delete and flush run in one task, and a failure there is only logged, because it happens
        // on the writer thread after this method has returned.
        writer.execute(() -> {
            try {
                storage.delete(NS_SPECTATE, key);
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not remove the spectate return point of " + key, e);
            }
        });
    }

    /** The nickname of a player, null while there is none. */
    String nick(UUID id) {
        return nicks.get(id);
    }

    /** Who wears this name as nickname, null while nobody does. */
    UUID nickOwner(String name) {
        // Compares each nickname, passed through Text.strip, with the name, ignoring case. If
        // several players match, the first one the map iteration yields wins, and that order is
        // not fixed.
        for (var entry : nicks.entrySet()) {
            if (Text.strip(entry.getValue()).equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Stores the nickname of a player (the listing stays readable). */
    void setNick(UUID id, String realName, String nick) {
        // The real name is stored next to the nickname, but load reads back only the "nick" field.
        nicks.put(id, nick);
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("name", realName);
        rec.put("nick", nick);
        write(NS_NICKS, id.toString(), rec, "the nickname of " + id);
    }

    /** Removes the nickname of a player, returning it, null while there was none. */
    String removeNick(UUID id) {
        // The memory entry is removed at once; the storage delete and flush follow on the writer
        // thread.
        String old = nicks.remove(id);
        if (old != null) {
            String key = id.toString();
            writer.execute(() -> {
                try {
                    storage.delete(NS_NICKS, key);
                    storage.flush();
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.SEVERE,
                            "Could not remove the nickname of " + key, e);
                }
            });
        }
        return old;
    }

    // --- Switches ---------------------------------------------------------

    boolean is(UUID id, Flag flag) {
        // No entry for the player means every switch is off.
        Set<Flag> set = flags.get(id);
        return set != null && set.contains(flag);
    }

    /** Inverts a switch and returns its new value. */
    boolean toggle(UUID id, Flag flag) {
        // Computes the inverse from the current state, then stores and persists it through set().
        boolean on = !is(id, flag);
        set(id, flag, on);
        return on;
    }

    void set(UUID id, Flag flag, boolean on) {
        // Turning a switch off still creates an entry with an empty set. The next load skips such
        // a record because it has no switch on.
        Set<Flag> set = flags.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
        if (on) {
            set.add(flag);
        } else {
            set.remove(flag);
        }
        Map<String, String> rec = new LinkedHashMap<>();
        // Every switch is written each time, so the stored record always holds all five fields.
        for (Flag f : Flag.values()) {
            rec.put(f.field(), String.valueOf(set.contains(f)));
        }
        write(NS_PLAYERS, id.toString(), rec, "the switches of " + id);
    }

    /**
     * The result follows map iteration order, which is not fixed.
     */
    List<UUID> with(Flag flag) {
        List<UUID> out = new ArrayList<>();
        for (var entry : flags.entrySet()) {
            if (entry.getValue().contains(flag)) {
                out.add(entry.getKey());
            }
        }
        return out;
    }

    // --- Frozen -----------------------------------------------------------

    Frozen frozen(UUID id) {
        return frozen.get(id);
    }

    boolean isFrozen(UUID id) {
        return frozen.containsKey(id);
    }

    Set<UUID> frozenIds() {
        // Returns the live key view of the concurrent map, so it reflects later freezes and
        // unfreezes.
        return frozen.keySet();
    }

    void freeze(UUID id, Frozen state, boolean persist) {
        frozen.put(id, state);
        // With persist false the freeze lives only in memory and is gone after the next load.
        if (persist) {
            Map<String, String> rec = new LinkedHashMap<>();
            rec.put("by", state.by());
            rec.put("since", String.valueOf(state.since()));
            rec.put("screenshare", String.valueOf(state.screenshare()));
            write(NS_FROZEN, id.toString(), rec, "the freeze of " + id);
        }
    }

    Frozen unfreeze(UUID id) {
        // Only an existing freeze queues a storage delete; unfreezing a player who was not frozen
        // returns null and writes nothing.
        Frozen old = frozen.remove(id);
        if (old != null) {
            String key = id.toString();
            writer.execute(() -> {
                try {
                    storage.delete(NS_FROZEN, key);
                    storage.flush();
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.SEVERE,
                            "Could not remove the freeze of " + key, e);
                }
            });
        }
        return old;
    }

    // --- Reports ----------------------------------------------------------

    Report report(int id) {
        return reports.get(id);
    }

    /** The open reports, oldest first. */
    List<Report> openReports() {
        List<Report> out = new ArrayList<>();
        for (Report r : reports.values()) {
            if (r.open()) {
                out.add(r);
            }
        }
        // Ids are handed out in increasing order, so sorting by id puts the oldest report first.
        out.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return out;
    }

    Report addReport(UUID reporter, String reporterName,
            UUID target, String targetName, String reason) {
        // The id is taken atomically. The report starts open, with an empty handler and a handled
        // time of 0 until it is closed.
        Report r = new Report(nextReportId.getAndIncrement(), reporter,
                reporterName, target, targetName, reason,
                System.currentTimeMillis(), true, "", 0);
        reports.put(r.id(), r);
        writeReport(r);
        return r;
    }

    /** Closes a report, returns null when it was already or never open. */
    Report closeReport(int id, String staff) {
        Report old = reports.get(id);
        // Returns null for an unknown id and for a report that is already closed, so closing twice
        // does not overwrite the first handler.
        if (old == null || !old.open()) {
            return null;
        }
        Report closed = old.closedBy(staff, System.currentTimeMillis());
        reports.put(id, closed);
        writeReport(closed);
        return closed;
    }

    private void writeReport(Report r) {
        // Field names and the "open"/"closed" status values mirror what load reads.
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("reporter", r.reporter().toString());
        rec.put("reporter_name", r.reporterName());
        rec.put("target", r.target().toString());
        rec.put("target_name", r.targetName());
        rec.put("reason", r.reason());
        rec.put("time", String.valueOf(r.time()));
        rec.put("status", r.open() ? "open" : "closed");
        rec.put("handler", r.handler());
        rec.put("handled", String.valueOf(r.handled()));
        write(NS_REPORTS, String.valueOf(r.id()), rec, "report #" + r.id());
    }

    // --- Address history --------------------------------------------------

    /** Remembers the address of a player (the newest one last). */
    void sawAddress(UUID id, String name, String ip, long keepMs) {
        // Records nothing while history is disabled (keepMs of zero or less), while no seal is
        // loaded, or for a missing address.
        if (keepMs <= 0 || seal == null || ip == null || ip.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<Address> kept = new ArrayList<>();
        Seen old = seen.get(id);
        if (old != null) {
            for (Address a : old.addresses()) {
                // Drops the same address and expired entries. Re-adding the address at the end
                // moves it to newest: history [A, B, C] seeing A again becomes [B, C, A].
                if (!a.ip().equals(ip) && now - a.time() <= keepMs) {
                    kept.add(a);
                }
            }
        }
        kept.add(new Address(ip, now));
        // Drops from the front, the oldest end. Eight kept entries plus the new one give nine, so
        // the first is removed.
        while (kept.size() > MAX_ADDRESSES) {
            kept.remove(0);
        }
        Seen record = new Seen(name, List.copyOf(kept));
        seen.put(id, record);
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("name", name);
        // The memory copy keeps every address, while the stored value leaves out any address that
        // packed() could not seal.
        rec.put("ips", packed(record.addresses(), seal));
        write(NS_IPS, id.toString(), rec, "the addresses of " + id);
    }

    /** The accounts sharing an address with the player, newest first. */
    List<Match> sharedAddresses(UUID id, int limit, long keepMs) {
        // Only the player's own addresses that are still within keepMs are compared.
        Set<String> own = validAddresses(id, keepMs);
        if (own.isEmpty() || limit <= 0) {
            return List.of();
        }
        long now = System.currentTimeMillis();
        List<Match> out = new ArrayList<>();
        for (var entry : seen.entrySet()) {
            if (entry.getKey().equals(id)) {
                continue;
            }
            Address match = null;
            for (Address a : entry.getValue().addresses()) {
                // For each other account, keeps the newest valid address it shares with the
                // player.
                if (own.contains(a.ip()) && now - a.time() <= keepMs
                        && (match == null || a.time() > match.time())) {
                    match = a;
                }
            }
            if (match != null) {
                out.add(new Match(entry.getKey(), entry.getValue().name(),
                        match.ip(), match.time()));
            }
        }
        out.sort((a, b) -> Long.compare(b.time(), a.time()));
        // For example, with limit 3 and five matches, only the three most recent are kept. The
        // returned list cannot be modified.
        return List.copyOf(out.size() > limit ? out.subList(0, limit) : out);
    }

    /** The addresses of the player the history still holds. */
    private Set<String> validAddresses(UUID id, long keepMs) {
        Seen self = seen.get(id);
        Set<String> own = new HashSet<>();
        // keepMs of zero or less yields an empty set, so every caller finds no shared addresses.
        if (self != null && keepMs > 0) {
            long now = System.currentTimeMillis();
            for (Address a : self.addresses()) {
                if (now - a.time() <= keepMs) {
                    own.add(a.ip());
                }
            }
        }
        return own;
    }

    /** The newest valid address of the player, null while there is none. */
    String latestAddress(UUID id, long keepMs) {
        Seen self = seen.get(id);
        Address latest = null;
        if (self != null && keepMs > 0) {
            for (Address a : self.addresses()) {
                // Picks the newest entry regardless of age, then checks its age. If the newest one
                // has expired, every older one has too.
                if (latest == null || a.time() > latest.time()) {
                    latest = a;
                }
            }
        }
        return latest != null && System.currentTimeMillis() - latest.time() <= keepMs
                ? latest.ip() : null;
    }

    /** Newest valid address time of one record, -1 while there is none. */
    private static long newest(Seen record, long keepMs, long now) {
        // -1 serves as "none", because stored times are not negative.
        long latest = -1;
        if (record != null && keepMs > 0) {
            for (Address a : record.addresses()) {
                if (now - a.time() <= keepMs && a.time() > latest) {
                    latest = a.time();
                }
            }
        }
        return latest;
    }

    /** The account, null while the history holds no valid address of it. */
    Account account(UUID id, long keepMs) {
        Seen self = seen.get(id);
        long latest = newest(self, keepMs, System.currentTimeMillis());
        // When latest is at least 0, newest() has found an address, so self is not null here.
        return latest < 0 ? null : new Account(id, self.name(), latest);
    }

    /** The most recently seen account bearing a name, null while there is none. */
    Account account(String name, long keepMs) {
        if (name == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        Account best = null;
        for (var entry : seen.entrySet()) {
            Seen record = entry.getValue();
            // Several UUIDs may carry the same name; the one with the newest valid address wins.
            if (!record.name().equalsIgnoreCase(name)) {
                continue;
            }
            long latest = newest(record, keepMs, now);
            if (latest >= 0 && (best == null || latest > best.lastSeen())) {
                best = new Account(entry.getKey(), record.name(), latest);
            }
        }
        return best;
    }

    /**
     * The accounts sharing an address with the player, newest first - the
     * account itself is left out.
     */
    List<Account> alts(UUID id, long keepMs) {
        Set<String> own = validAddresses(id, keepMs);
        if (own.isEmpty()) {
            return List.of();
        }
        long now = System.currentTimeMillis();
        List<Account> out = new ArrayList<>();
        for (var entry : seen.entrySet()) {
            if (entry.getKey().equals(id)) {
                continue;
            }
            boolean shared = false;
            // One valid shared address is enough to count as an alt.
            for (Address a : entry.getValue().addresses()) {
                if (own.contains(a.ip()) && now - a.time() <= keepMs) {
                    shared = true;
                    break;
                }
            }
            // lastSeen is the account's newest valid address of any kind, not necessarily the
            // shared one. The list has no limit.
            long latest = shared ? newest(entry.getValue(), keepMs, now) : -1;
            if (latest >= 0) {
                out.add(new Account(entry.getKey(), entry.getValue().name(), latest));
            }
        }
        out.sort((a, b) -> Long.compare(b.lastSeen(), a.lastSeen()));
        return out;
    }

    /**
     * Names still known by the address history starting with the given
     * prefix - sorted case-insensitively, accounts without a valid address
     * are left out, repeated names counted once.
     */
    List<String> knownNames(String prefix, long keepMs, int limit) {
        // The prefix must not be null. An empty prefix matches every name.
        String needle = prefix.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // The case-insensitive set counts names differing only in case once and keeps the first
        // spelling it meets.
        Set<String> out = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Seen record : seen.values()) {
            // The limit is checked before each record, so at most limit names are collected, and a
            // limit of zero or less gives an empty list. Which names fill the limit depends on map
            // order; sorting happens only afterwards.
            if (out.size() >= limit) {
                break;
            }
            if (record.name().toLowerCase(Locale.ROOT).startsWith(needle)
                    && newest(record, keepMs, now) >= 0) {
                out.add(record.name());
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * The newest valid address among the accounts bearing the name, with the
     * account it was seen with - null while there is none.
     */
    Known lastAddress(String name, long keepMs) {
        // keepMs of zero or less disables the lookup.
        if (name == null || keepMs <= 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        Known out = null;
        for (var entry : seen.entrySet()) {
            Seen record = entry.getValue();
            if (!record.name().equalsIgnoreCase(name)) {
                continue;
            }
            for (Address a : record.addresses()) {
                // Scans every account with the name and keeps the newest valid address across all
                // of them.
                if (now - a.time() <= keepMs
                        && (out == null || a.time() > out.time())) {
                    out = new Known(entry.getKey(), record.name(),
                            a.ip(), a.time());
                }
            }
        }
        return out;
    }

    /** Every known id wearing the name, with the stored spelling. */
    Map<UUID, String> idsNamed(String name) {
        // A LinkedHashMap keeps the order the scan found, and a null name gets an empty map.
        Map<UUID, String> out = new LinkedHashMap<>();
        if (name == null) {
            return out;
        }
        for (var entry : seen.entrySet()) {
            if (entry.getValue().name().equalsIgnoreCase(name)) {
                out.put(entry.getKey(), entry.getValue().name());
            }
        }
        return out;
    }

    /** Seals each address for the database. */
    private static String packed(List<Address> addresses, AddressSeal seal) {
        // Produces comma-separated "sealed|time" entries, for example "s1|100,s2|200" for two
        // addresses. The seal must be non-null; both callers check this before calling.
        StringBuilder out = new StringBuilder();
        for (Address a : addresses) {
            String sealed = seal.seal(a.ip());
            if (sealed == null) {
                // Sealing failed - the address is left out
                continue;
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(sealed).append('|').append(a.time());
        }
        return out.toString();
    }

    /** Reads the stored addresses back - possibly still ciphertext. */
    private static List<Stored> unpacked(String stored) {
        if (stored == null || stored.isEmpty()) {
            return List.of();
        }
        List<Stored> out = new ArrayList<>();
        // The last '|' splits each entry, so a sealed value containing '|' still parses. Entries
        // with no '|' or an empty sealed part are skipped, and a malformed time reads as 0 and
        // then counts as expired.
        for (String entry : stored.split(",")) {
            int cut = entry.lastIndexOf('|');
            if (cut <= 0) {
                continue;
            }
            out.add(new Stored(entry.substring(0, cut),
                    number(entry.substring(cut + 1))));
        }
        return out;
    }

    // --- Lifecycle --------------------------------------------------------

    private void write(String ns, String key, Map<String, String> rec, String what) {
        // Callers change memory before queuing this. A failed save is only logged, so memory and
        // storage may differ until the next successful write of that key.
        writer.execute(() -> {
            try {
                storage.write(ns, key, rec);
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save " + what, e);
            }
        });
    }

    void shutdown() {
        // Already queued saves still run, but the executor then rejects any new task, so this must
        // be the last call on the store.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("The save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Storage is closed even when the wait times out or is interrupted.
        storage.close();
    }

    /**
     * Returns null for a missing or malformed value, so callers skip the record instead of failing
     * the whole load.
     */
    private static UUID uuid(String s) {
        if (s == null) {
            return null;
        }
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A missing or malformed value, such as "abc", reads as 0.
     */
    private static long number(String s) {
        if (s == null) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
