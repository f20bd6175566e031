/** Stand-in for Minecraft's BlockStateProperties (not the real program): the shared properties the mod uses. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final EnumProperty<AttachFace> f_61376_ = EnumProperty.create("face", AttachFace.class);
    public static final DirectionProperty f_61374_ =
            new DirectionProperty("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
}
