/** Stand-in for Minecraft's Mirror (not the real program): the rotation a mirror gives a direction. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    /** LEFT_RIGHT turns NORTH/SOUTH by 180, FRONT_BACK turns EAST/WEST by 180; anything else is NONE. */
    public Rotation m_54846_(Direction direction) {
        Direction.Axis axis = direction.m_122434_();
        if (this == LEFT_RIGHT && axis == Direction.Axis.Z || this == FRONT_BACK && axis == Direction.Axis.X) {
            return Rotation.CLOCKWISE_180;
        }
        return Rotation.NONE;
    }
}
