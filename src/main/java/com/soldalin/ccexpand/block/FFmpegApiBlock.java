/*
 * A gray block with hardness 3 and the SoundType.f_56743_ sound that exists to carry an
 * FFmpegApiBlockEntity; placing it creates one block entity per position.
 */
package com.soldalin.ccexpand.block;

import com.soldalin.ccexpand.blockentity.FFmpegApiBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class FFmpegApiBlock extends Block implements EntityBlock {

    public FFmpegApiBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_284268_(DyeColor.GRAY).m_60918_(SoundType.f_56743_).m_60978_(3f));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The block entity is built with only position and state; it supplies its own type.
        return new FFmpegApiBlockEntity(pos, state);
    }
    
}
