/** Stand-in for Minecraft's Tag (not the real program): a compound or list value with its type id. */
package net.minecraft.nbt;

public interface Tag {
    /** Type ids: int 3, string 8, list 9, compound 10, int array 11. */
    byte m_7060_();

    /** A deep copy. */
    Tag copy();
}
