// Stand-in of the Minecraft host: plugin message channels (own code).
package net.beltaza.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

public class StandinMessenger implements Messenger {
    private final StandinServer server;
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    StandinMessenger(StandinServer server) { this.server = server; }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // No channel name is checked here, unlike Bukkit's StandardMessenger, which throws on a
        // malformed or reserved channel name.
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.add(r);
        return r;
    }

    @Override public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(r -> r.getPlugin() == plugin); }

    /** A client sent a message on the channel. */
    void dispatch(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration r : incoming) {
            if (!r.getChannel().equals(channel)) continue;
            try {
                r.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Could not pass incoming plugin message to " + r.getPlugin(), t);
            }
        }
    }
}
