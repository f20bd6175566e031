/** Stand-in for Minecraft's Containers (not the real program): drops a container's contents into the level. */
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {

    /** Adds a copy of every non-empty stack to level.droppedItems. */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) {
                level.droppedItems.add(stack.m_41777_());
            }
        }
    }
}
