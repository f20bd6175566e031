/** Stand-in for Minecraft's SoundType (not the real program): the named sound sets the mod's blocks use. */
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56743_ = new SoundType("stone");
    public static final SoundType f_56744_ = new SoundType("metal");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
