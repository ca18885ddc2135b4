// Stand-in of the Minecraft host internals (Mojang names, as TabMask reaches them): own code.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** Takes players out of a client's tab list. */
public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet {
}
