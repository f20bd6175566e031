/** Stand-in for Minecraft's MapColor (not the real program): the map colour the mod names. */
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283757_ = new MapColor("stone");

    private final String name;

    private MapColor(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
