/** Stand-in for Minecraft's BlockEntity (not the real program): data kept at a block position, with Forge's additions. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    private final BlockState blockState;

    /** The type only names the kind here; the level stores the entity itself. */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.f_58858_ = pos;
        this.blockState = state;
    }

    public BlockPos m_58899_() {
        return f_58858_;
    }

    public Level m_58904_() {
        return f_58857_;
    }

    public BlockState m_58900_() {
        return blockState;
    }

    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** Marks unsaved data; the stand-in keeps no chunks to save, so there is nothing more to flag. */
    public void m_6596_() {
    }

    /** Reads saved data; subclasses read their own keys. */
    public void m_142466_(CompoundTag tag) {
    }

    /** Writes saved data; subclasses write their own keys. */
    protected void m_183515_(CompoundTag tag) {
    }

    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** The tag sent to the client with the block; empty unless a subclass adds to it. */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    /** The packet sent when the block is updated; none unless a subclass makes one. */
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    /** The block entity is gone from the level: its capabilities are invalidated. */
    public void m_7651_() {
        invalidateCaps();
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return LazyOptional.empty();
    }

    /** Invalidates the capabilities handed out; subclasses invalidate theirs. */
    public void invalidateCaps() {
    }

    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    public void onDataPacket(ClientboundBlockEntityDataPacket packet) {
        if (packet.getTag() != null) {
            m_142466_(packet.getTag());
        }
    }
}
