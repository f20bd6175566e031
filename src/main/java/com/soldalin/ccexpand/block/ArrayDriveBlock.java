package com.soldalin.ccexpand.block;

import com.soldalin.ccexpand.blockentity.ArrayDriveBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Block holding four hard drives. Using it opens the drive menu; removing it drops the drives.
 */
public class ArrayDriveBlock extends Block implements EntityBlock {

    public ArrayDriveBlock(Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ArrayDriveBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; the server opens the menu.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof ArrayDriveBlockEntity drive && player instanceof ServerPlayer serverPlayer) {
            // The position is the only extra data; ArrayDriveMenu's buffer constructor reads it back.
            NetworkHooks.openScreen(serverPlayer, drive, buf -> buf.m_130064_(pos));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a change to another block drops the drives, not a state change of this one.
        if (!level.f_46443_ && newState.m_60734_() != state.m_60734_()
                && level.m_7702_(pos) instanceof ArrayDriveBlockEntity drive) {
            drive.dropContents(level, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
