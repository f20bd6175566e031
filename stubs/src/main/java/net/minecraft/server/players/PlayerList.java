/** Stand-in for Minecraft's PlayerList (not the real program): the players on the server, found by UUID. */
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    /** The player with this UUID, or null. */
    public ServerPlayer m_11259_(UUID id) {
        return players.get(id);
    }

    public void addPlayer(ServerPlayer player) {
        players.put(player.m_20148_(), player);
    }
}
