/** Stand-in for Minecraft's ServerPlayer (not the real program): a player on the server side. */
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    public ServerPlayer(ServerLevel level, UUID id) {
        super(level, id);
    }
}
