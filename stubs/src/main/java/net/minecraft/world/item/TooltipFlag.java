/** Stand-in for Minecraft's TooltipFlag (not the real program): only the type tooltip hooks take. */
package net.minecraft.world.item;

public interface TooltipFlag {
}
