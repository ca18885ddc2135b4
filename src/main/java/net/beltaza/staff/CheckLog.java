package net.beltaza.staff;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.staff.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The check log: records the address of every joining player for {@code /ip} and the alt search,
 * keeps the client brand each player sent, and shows the check sheet of {@code /staffmod check}.
 */
final class CheckLog implements Listener, PluginMessageListener {

    /** The most shared accounts the sheet names; the count covers all of them. */
    private static final int ALTS_SHOWN = 5;

    private final StaffPlugin plugin;

    /** The client brand of each online player, as its client sent it. */
    private final Map<UUID, String> brands = new ConcurrentHashMap<>();

    CheckLog(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    /** LOWEST, so the address is in the history before Alts looks at the join. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent e) {
        Settings s = plugin.settings();
        if (!s.checkEnabled) return;
        Player p = e.getPlayer();
        plugin.store().sawAddress(p.getUniqueId(), p.getName(), IpCommand.addressOf(p), s.checkIpHistoryMillis);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        brands.remove(e.getPlayer().getUniqueId());
    }

    /** The {@code minecraft:brand} payload: a VarInt length, then the name in UTF-8. */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        brands.put(player.getUniqueId(), brand(message));
    }

    private static String brand(byte[] message) {
        int length = 0;
        for (int i = 0; i < message.length && i < 5; i++) {
            length |= (message[i] & 0x7F) << (7 * i);
            if ((message[i] & 0x80) == 0) {
                if (length > 0 && i + 1 + length <= message.length) {
                    return new String(message, i + 1, length, StandardCharsets.UTF_8);
                }
                break;
            }
        }
        // Not a Minecraft string - the printable bytes are the best guess.
        StringBuilder out = new StringBuilder();
        for (byte b : message) {
            if (b >= 0x20 && b < 0x7F) out.append((char) b);
        }
        return out.toString();
    }

    /** Sends the check sheet ({@code messages.check}) of an online player to the sender. */
    void show(CommandSender sender, Player target) {
        String name = target.getName();
        // The player's fields are read on the player's own region thread.
        Scheduler.atEntity(plugin, target, () -> {
            if (!target.isOnline()) {
                String gone = plugin.line("not-online", Map.of("player", name));
                send(sender, gone == null ? List.of() : List.of(gone));
                return;
            }
            Settings s = plugin.settings();
            UUID id = target.getUniqueId();
            Location at = target.getLocation();
            Map<String, String> vars = new HashMap<>(plugin.playerState(target));
            vars.put("player", name);
            vars.put("uuid", id.toString());
            String brand = brands.get(id);
            if (brand == null) brand = clientBrand(target);
            vars.put("brand", brand == null || brand.isEmpty() ? s.statusUnknown : brand);
            String ip = IpCommand.addressOf(target);
            if (ip == null) ip = plugin.store().latestAddress(id, s.checkIpHistoryMillis);
            vars.put("ip", ip == null ? s.statusUnknown : ip);
            vars.put("gamemode", target.getGameMode().name().toLowerCase(Locale.ROOT));
            vars.put("world", at.getWorld().getName());
            vars.put("x", String.valueOf(at.getBlockX()));
            vars.put("y", String.valueOf(at.getBlockY()));
            vars.put("z", String.valueOf(at.getBlockZ()));
            List<StaffStore.Match> shared = plugin.store().sharedAddresses(id, Integer.MAX_VALUE, s.checkIpHistoryMillis);
            List<String> names = new ArrayList<>();
            for (StaffStore.Match m : shared.subList(0, Math.min(ALTS_SHOWN, shared.size()))) {
                names.add(m.name());
            }
            vars.put("alts", names.isEmpty() ? plugin.rawLine("check-no-alts", Map.of()) : String.join(", ", names));
            vars.put("alts_count", String.valueOf(shared.size()));
            send(sender, plugin.lines("check", vars));
        });
    }

    /** A player gets the lines on their own thread, the console right away. */
    private void send(CommandSender sender, List<String> lines) {
        if (sender instanceof Player p) {
            Scheduler.atEntity(plugin, p, () -> {
                if (p.isOnline()) lines.forEach(p::sendMessage);
            });
        } else {
            lines.forEach(sender::sendMessage);
        }
    }

    /**
     * Paper's own record of the brand - since 1.20.2 the client sends it before the channel
     * listener can see the player.
     */
    private static String clientBrand(Player p) {
        try {
            return p.getClass().getMethod("getClientBrandName").invoke(p) instanceof String b ? b : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
