// Stand-in of the Minecraft host internals (Mojang names, as TabMask reaches them): own code.
package net.minecraft.network;

import java.util.function.Consumer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.Packet;

/**
 * The connection of one client: a Netty channel whose pipeline ends in "packet_handler". What comes
 * out at the head of the pipeline is what the client receives.
 */
public class Connection {

    public Channel channel;
    private final Consumer<Object> client;

    public Connection(Consumer<Object> client) {
        this.client = client;
        EmbeddedChannel embedded = new EmbeddedChannel();
        // Here a bare ChannelDuplexHandler is the "packet_handler"; in the game the Connection
        // itself is that handler.
        embedded.pipeline().addLast("packet_handler", new ChannelDuplexHandler());
        this.channel = embedded;
    }

    public void send(Packet packet) {
        channel.writeAndFlush(packet);
        // Outbound messages go straight to the client callback; the game sends them over the
        // network.
        for (Object received; (received = ((EmbeddedChannel) channel).readOutbound()) != null; ) client.accept(received);
    }
}
