/** Stand-in for Minecraft's Packet (not the real program): the type of a packet for a listener type. */
package net.minecraft.network.protocol;

public interface Packet<T> {
}
