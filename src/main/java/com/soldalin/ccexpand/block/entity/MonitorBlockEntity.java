package com.soldalin.ccexpand.block.entity;

import com.soldalin.ccexpand.block.MonitorBlock;
import com.soldalin.ccexpand.screen.TextureCache;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One block of a GPU's screen: SIZE x SIZE pixels. Pixel x runs to the viewer's right and pixel y
 * downwards on the front face, as MonitorBlockEntityRenderer draws the texture.
 */
public class MonitorBlockEntity extends BlockEntity {

    /** Pixels a side of one monitor block. */
    public static final int SIZE = 64;

    /** ARGB pixels, row-major; empty until a GPU has drawn on this monitor. */
    public int[] screen = new int[0];
    public int brightness = 15;
    /** Filled by the renderer, so only set on the client. */
    public TextureCache clientCache;

    /** The GPU that last drew here and this monitor's pixel offset on its whole screen. */
    private BlockPos gpuPos;
    private int offsetX;
    private int offsetY;

    public MonitorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The front: FLOOR gives UP, CEILING gives DOWN, WALL gives ROTATION. */
    public Direction getDirection() {
        return switch (m_58900_().m_61143_(MonitorBlock.FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> getRotationDirection();
        };
    }

    public Direction getRotationDirection() {
        return m_58900_().m_61143_(MonitorBlock.ROTATION);
    }

    /** The world direction in which pixel x grows. */
    public Direction getRightDirection() {
        return getRotationDirection().m_122428_();
    }

    /** The world direction in which pixel y grows. */
    public Direction getDownDirection() {
        return switch (m_58900_().m_61143_(MonitorBlock.FACE)) {
            case FLOOR -> getRotationDirection();
            case CEILING -> getRotationDirection().m_122424_();
            case WALL -> Direction.DOWN;
        };
    }

    /**
     * Takes this monitor's part of a GPU's screen and sends it to the clients.
     */
    public void setScreen(int[] pixels, BlockPos gpu, int x, int y) {
        screen = pixels;
        gpuPos = gpu;
        offsetX = x;
        offsetY = y;
        m_6596_();
        if (f_58857_ != null) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * A hit on the front queues monitor_touch with the 1-based pixel on the whole screen to the
     * computers attached to the GPU drawing here. x, y and z are relative to the block's corner.
     */
    public void onBlockActivated(Direction side, double x, double y, double z, boolean sneaking) {
        if (side != getDirection() || gpuPos == null || f_58857_ == null) {
            return;
        }
        if (f_58857_.m_7702_(gpuPos) instanceof GPUBlockEntity gpu) {
            gpu.onMonitorTouch(offsetX + pixel(getRightDirection(), x, y, z) + 1,
                    offsetY + pixel(getDownDirection(), x, y, z) + 1);
        }
    }

    /** The pixel along dir for a point in the block, 0 at the side dir points away from. */
    private static int pixel(Direction dir, double x, double y, double z) {
        double along = switch (dir.m_122434_()) {
            case X -> x;
            case Y -> y;
            case Z -> z;
        };
        if (dir.m_122429_() + dir.m_122430_() + dir.m_122431_() < 0) {
            along = 1 - along;
        }
        return Mth.m_14045_((int) (along * SIZE), 0, SIZE - 1);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_("Screen")) {
            screen = tag.m_128465_("Screen");
        }
        brightness = tag.m_128441_("Brightness") ? tag.m_128451_("Brightness") : 15;
        // New pixels on the client: the renderer uploads them again.
        if (clientCache != null) {
            clientCache.invalidate();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128385_("Screen", screen);
        tag.m_128405_("Brightness", brightness);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (clientCache != null) {
            clientCache.cleanup();
        }
    }
}
