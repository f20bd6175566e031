/** Stand-in for Minecraft's DyeColor (not the real program): the dye colours the mod names. */
package net.minecraft.world.item;

public enum DyeColor {
    WHITE,
    GRAY
}
