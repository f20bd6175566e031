/** Stand-in for CC: Tweaked's ComputerCraftAPI (not the real program): save folders and mounts under the world's computercraft/ folder. */
package dan200.computercraft.api;

import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.core.filesystem.WritableFileMount;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class ComputerCraftAPI {
    private ComputerCraftAPI() {
    }

    private static Path saveDir(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("computercraft");
    }

    public static WritableMount createSaveDirMount(MinecraftServer server, String subPath, long capacity) {
        return new WritableFileMount(saveDir(server).resolve(subPath), capacity);
    }

    /** Makes the first free numbered folder (from 0) under parent and returns its number. */
    public static synchronized int createUniqueNumberedSaveDir(MinecraftServer server, String parent) {
        Path dir = saveDir(server).resolve(parent);
        try {
            for (int id = 0; ; id++) {
                Path candidate = dir.resolve(Integer.toString(id));
                if (!Files.exists(candidate)) {
                    Files.createDirectories(candidate);
                    return id;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
