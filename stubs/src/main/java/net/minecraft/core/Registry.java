/** Stand-in for Minecraft's Registry (not the real program): only the type that registry keys name. */
package net.minecraft.core;

public interface Registry<T> {
}
