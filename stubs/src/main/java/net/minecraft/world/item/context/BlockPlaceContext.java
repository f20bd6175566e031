/** Stand-in for Minecraft's BlockPlaceContext (not the real program): where and how a player places a block. */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final BlockPos pos;
    private final Direction nearestLooking;
    private final Direction horizontal;

    /**
     * Ignores the player; both directions are fixed here, where Minecraft derives them from the
     * player's view.
     */
    public BlockPlaceContext(Level level, Player player, BlockPos pos, Direction nearestLooking, Direction horizontal) {
        this.level = level;
        this.pos = pos;
        this.nearestLooking = nearestLooking;
        this.horizontal = horizontal;
    }

    public Direction m_7820_() {
        return nearestLooking;
    }

    public Direction m_8125_() {
        return horizontal;
    }

    public Level m_43725_() {
        return level;
    }

    public BlockPos m_8083_() {
        return pos;
    }
}
