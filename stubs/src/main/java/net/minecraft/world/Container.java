/** Stand-in for Minecraft's Container (not the real program): numbered item slots. */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {

    int m_6643_();

    ItemStack m_8020_(int slot);

    void m_6836_(int slot, ItemStack stack);

    /** Told after a slot changed; containers that keep no extra state need do nothing. */
    default void m_6596_() {
    }
}
