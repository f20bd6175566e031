/** Stand-in for Minecraft's ClientLevel (not the real program): the client side copy of a level. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
