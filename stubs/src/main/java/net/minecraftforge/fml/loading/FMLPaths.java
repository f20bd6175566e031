/** Stand-in for Forge's FMLPaths (not the real program): the game folder, chosen by the host. */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private static volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();

    public Path get() {
        return gameDir;
    }

    /** Host side: points GAMEDIR at a folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
