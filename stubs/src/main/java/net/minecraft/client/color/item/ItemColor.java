/** Stand-in for Minecraft's ItemColor (not the real program): the tint of one layer of an item. */
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int m_92671_(ItemStack stack, int tintIndex);
}
