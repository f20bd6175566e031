/*
 * A ComputerCraft computer block whose block entity type comes from this mod's registry through a
 * small wrapper. A right-click does its work only on the server: it creates and starts the block
 * entity's server computer. If player.m_36341_() is true, it then opens ComputerCraft's standard
 * computer menu. Otherwise it opens the block entity's own screen through Forge's network hooks.
 */
package com.soldalin.ccexpand.block;

import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;
import com.soldalin.ccexpand.blockentity.ModBlockEntities;

import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.blocks.ComputerBlock;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import dan200.computercraft.shared.network.container.ComputerContainerData;
import dan200.computercraft.shared.platform.PlatformHelper;
import dan200.computercraft.shared.platform.RegistryEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class CustomComputerBlock extends ComputerBlock<CustomComputerBlockEntity> {

    /**
     * The wrapper is passed in place of a resolved type, so the registry is read only when
     * ComputerBlock asks for the type.
     */
    public CustomComputerBlock() {
        super(Properties.m_284310_().m_284180_(MapColor.f_283757_).m_60978_(2.0f), new BlockEntityTypeWrapper());
    }

    @Deprecated
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client returns SUCCESS without touching the block entity, so the computer is only
        // created and started on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        } else if (level.m_7702_(pos) instanceof CustomComputerBlockEntity computer) {
            // An unusable computer gives PASS, so other interaction handling can still run.
            if (!computer.isUsable(player)) {
                return InteractionResult.PASS;
            } else {
                // The computer is created and turned on before either screen opens, so
                // ComputerContainerData is built from that same ServerComputer instance.
                ServerComputer serverComputer = computer.createServerComputer();
                serverComputer.turnOn();
                if (player.m_36341_()) {
                    PlatformHelper.get().openMenu(
                            player,
                            computer.m_7755_(),
                            (id, inventory, menuPlayer) -> new ComputerMenuWithoutInventory(
                                    ModRegistry.Menus.COMPUTER.get(), id, inventory, p -> computer.isUsable(p), serverComputer),
                            new ComputerContainerData(serverComputer, getItem(computer)));
                    return InteractionResult.CONSUME;
                } else {
                    // openScreen needs a ServerPlayer; the block position is written into the
                    // buffer so the client side can find the block entity.
                    if (player instanceof ServerPlayer serverPlayer) {
                        NetworkHooks.openScreen(serverPlayer, computer, buf -> buf.m_130064_(pos));
                        return InteractionResult.CONSUME;
                    }

                    // A server-side Player that is not a ServerPlayer gets PASS here.
                    return InteractionResult.PASS;
                }
            }
        } else {
            return InteractionResult.PASS;
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Every new block entity uses the registered CUSTOM_COMPUTER type.
        return new CustomComputerBlockEntity(ModBlockEntities.CUSTOM_COMPUTER.get(), pos, state);
    }

    /**
     * Each call goes to the RegistryObject, so the type and id are read at call time and not when
     * the block is built.
     */
    private static class BlockEntityTypeWrapper implements RegistryEntry<BlockEntityType<CustomComputerBlockEntity>> {

        @Override
        public BlockEntityType<CustomComputerBlockEntity> get() {
            return ModBlockEntities.CUSTOM_COMPUTER.get();
        }

        @Override
        public ResourceLocation id() {
            return ModBlockEntities.CUSTOM_COMPUTER.getId();
        }

    }

}
