/** Stand-in for CC: Tweaked's IColouredItem (not the real program): an item dyed through its tag. */
package dan200.computercraft.shared.common;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public interface IColouredItem {
    String NBT_COLOUR = "Color";

    default int getColour(ItemStack stack) {
        return getColourBasic(stack);
    }

    /** The stack's colour, or -1 when it has none. */
    static int getColourBasic(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(NBT_COLOUR) ? tag.m_128451_(NBT_COLOUR) : -1;
    }
}
