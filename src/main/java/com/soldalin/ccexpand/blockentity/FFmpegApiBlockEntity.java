/*
 * Gives ComputerCraft one FFmpegApiPeripheral for this block through the peripheral capability.
 * Every capability request gets the same LazyOptional, and invalidateCaps invalidates it so that
 * holders let go of the peripheral.
 */
package com.soldalin.ccexpand.blockentity;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.Capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Block entity of the FFmpeg API block. It holds one peripheral, made on the first capability
 * request and shared by every side.
 */
public class FFmpegApiBlockEntity extends BlockEntity {
    /**
     * The constructor reference delays building the peripheral until the optional is first
     * resolved.
     */
    private final LazyOptional<IPeripheral> lazyPeripheral = LazyOptional.of(FFmpegApiPeripheral::new);
    
    public FFmpegApiBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from ModBlockEntities each time a block entity is built.
        super(ModBlockEntities.FFMPEG_API.get(), pos, state);
    }
    
    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == Capabilities.CAPABILITY_PERIPHERAL) {
            return lazyPeripheral.cast();
        }
        return super.getCapability(cap, side);
    }
    
    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidated after super so that holders stop using the peripheral.
        lazyPeripheral.invalidate();
    }
}
