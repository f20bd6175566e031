/** Stand-in for Minecraft's Mth (not the real program): the clamp the mod uses. */
package net.minecraft.util;

public class Mth {

    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
