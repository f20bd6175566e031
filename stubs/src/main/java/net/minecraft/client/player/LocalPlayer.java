/** Stand-in for Minecraft's LocalPlayer (not the real program): the player of this client, in its client level. */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, UUID id) {
        super(level, id);
    }
}
