/** Stand-in for Minecraft's ClientGamePacketListener (not the real program): only the listener type packets name. */
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
