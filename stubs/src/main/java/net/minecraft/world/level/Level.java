/** Stand-in for Minecraft's Level (not the real program): blocks and block entities by position, client or server side. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockGetter {
    /** What a removed block is replaced by, as the game's air. */
    private static final BlockState EMPTY = new Block(BlockBehaviour.Properties.m_284310_()).m_49966_();

    public final boolean f_46443_;
    /** What Containers dropped into this level. */
    public final List<ItemStack> droppedItems = new ArrayList<>();

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    /** The server; null on the client. */
    public MinecraftServer m_7654_() {
        return null;
    }

    /** The state at pos, or null where nothing was set. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        return blocks.get(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Replaces the block at pos (a null state removes it): the old block hears m_6810_ (with the empty
     * state on removal) and loses its block entity; an EntityBlock gets a new one.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockState old = blocks.get(pos);
        if (old == null && state == null) {
            return false;
        }
        if (old != null) {
            old.m_60734_().m_6810_(old, this, pos, state == null ? EMPTY : state, false);
            BlockEntity oldEntity = blockEntities.remove(pos);
            if (oldEntity != null) {
                oldEntity.m_7651_();
            }
        }
        if (state == null) {
            blocks.remove(pos);
            return true;
        }
        blocks.put(pos, state);
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity entity = entityBlock.m_142194_(pos, state);
            if (entity != null) {
                entity.m_142339_(this);
                blockEntities.put(pos, entity);
            }
        }
        return true;
    }

    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, null, 3);
    }

    /** A copy of every block set in this level, by position. */
    public Map<BlockPos, BlockState> blocks() {
        return new HashMap<>(blocks);
    }

    /** A level without a client copy has no one to send the update to; ServerLevel sends it to its mirror. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
