/** Stand-in for Minecraft's MinecraftServer (not the real program): a world folder, one level and a player list. */
package net.minecraft.server;

import java.nio.file.Path;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.path());
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }
}
