/** Stand-in for Minecraft's LevelResource (not the real program): a path inside the world folder. */
package net.minecraft.world.level.storage;

public class LevelResource {
    /** The world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String path;

    private LevelResource(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }
}
