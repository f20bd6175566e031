/** Stand-in for Minecraft's ChatFormatting (not the real program): the text colours the mod styles with. */
package net.minecraft;

public enum ChatFormatting {
    GRAY,
    GOLD,
    DARK_GRAY
}
