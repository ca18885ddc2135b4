// Stand-in of the Minecraft host internals (Mojang names, as TabMask reaches them): own code.
package net.minecraft.network.protocol;

/** A packet that goes to a client. */
public interface Packet {
}
