/** Stand-in for Minecraft's BlockHitResult (not the real program): where a block was clicked. */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this.location = location;
        this.direction = direction;
    }

    public Direction m_82434_() {
        return direction;
    }

    public Vec3 m_82450_() {
        return location;
    }
}
