/** Stand-in for Minecraft's ListTag (not the real program): a list of tags. */
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {

    @Override
    public byte m_7060_() {
        return 9;
    }

    /** The compound at index, or a new empty one when it is out of range or not a compound. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this) {
            copy.add(tag.copy());
        }
        return copy;
    }
}
