// Stand-in of the Minecraft host: the name ban list, kept in server-state.yml (own code).
package net.beltaza.standin;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.BanEntry;
import org.bukkit.BanList;

public class StandinBanList implements BanList {
    private final Runnable save;
    final Map<String, Entry> entries = new LinkedHashMap<>();

    StandinBanList(Runnable save) { this.save = save; }

    record Entry(String getTarget, String getReason) implements BanEntry {}

    @Override
    public synchronized BanEntry addBan(String target, String reason, Date expires, String source) {
        // The expiry and source are ignored here, unlike Bukkit, whose ban entries keep both.
        Entry e = new Entry(target, reason == null ? "Banned by an operator." : reason);
        entries.put(target.toLowerCase(Locale.ROOT), e);
        save.run();
        return e;
    }

    synchronized Entry entry(String target) { return entries.get(target.toLowerCase(Locale.ROOT)); }

    public boolean isBanned(String target) { return entry(target) != null; }

    synchronized void pardon(String target) {
        if (entries.remove(target.toLowerCase(Locale.ROOT)) != null) save.run();
    }
}
