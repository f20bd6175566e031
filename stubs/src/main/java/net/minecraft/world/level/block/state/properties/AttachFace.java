/** Stand-in for Minecraft's AttachFace (not the real program): how a block is mounted. */
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR,
    WALL,
    CEILING
}
