/*
 * A white block with hardness 5 that creates its block entity from the registered GPU type. It
 * adds a tooltip looked up by the key "gpu".
 */
package com.soldalin.ccexpand.block;

import com.soldalin.ccexpand.blockentity.ModBlockEntities;
import com.soldalin.ccexpand.client.ClientUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GPUBlock extends Block implements EntityBlock {

    public GPUBlock() {
        super(Properties.m_284310_().m_284268_(DyeColor.WHITE).m_60918_(SoundType.f_56743_).m_60978_(5f));
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // The entity is made by the registered type's m_155264_ factory, so its type always
        // matches ModBlocks' GPU registration.
        return ModBlockEntities.GPU.get().m_155264_(pos, state);
    }

    @Override
    public void m_5871_(ItemStack stack, BlockGetter world, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip text comes from ClientUtil under the key "gpu"; the stack, world and flag
        // are not used.
        ClientUtil.tooltip("gpu", tooltip);
    }

}
