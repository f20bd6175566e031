/*
 * A white monitor block whose state holds an attach face and a horizontal rotation. Together these
 * give its front: UP on the floor, DOWN on the ceiling, or the rotation on a wall. Placement
 * derives both from the click context, and rotate and mirror change only the rotation. A
 * server-side click passes the hit face, the hit point relative to the block and the m_36341_ flag
 * to the MonitorBlockEntity.
 */
package com.soldalin.ccexpand.block;

import com.soldalin.ccexpand.block.entity.MonitorBlockEntity;
import com.soldalin.ccexpand.blockentity.ModBlockEntities;
import com.soldalin.ccexpand.client.ClientUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class MonitorBlock extends Block implements EntityBlock {

    public static final EnumProperty<AttachFace> FACE;
    public static final DirectionProperty ROTATION;

    public MonitorBlock() {
        // The light function returns 0 for every state, and m_60955_ is applied last.
        super(BlockBehaviour.Properties.m_284310_().m_284268_(DyeColor.WHITE).m_60918_(SoundType.f_56744_)
                .m_60953_((state) -> {
                    return 0;
                }).m_60978_(5f).m_60955_());
        // The default state is a wall monitor facing NORTH.
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACE, AttachFace.WALL)
                .m_61124_(ROTATION, Direction.NORTH));
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return ModBlockEntities.MONITOR.get().m_155264_(pos, state);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setting them on a state fails.
        builder.m_61104_(FACE, ROTATION);
    }

    public BlockState m_5573_(BlockPlaceContext ctx) {
        // front is the opposite of ctx.m_7820_(), so if m_7820_ gives DOWN, front is UP and the
        // face becomes FLOOR.
        Direction front = ctx.m_7820_().m_122424_();
        AttachFace face;
        if (front.m_122434_() == Direction.Axis.Y) {
            face = front == Direction.UP ? AttachFace.FLOOR : AttachFace.CEILING;
        } else {
            face = AttachFace.WALL;
        }

        // ROTATION takes only horizontal directions. A wall front is used as is, while a floor or
        // ceiling takes the opposite of m_8125_: for example, NORTH gives SOUTH.
        Direction rotation = front.m_122434_().m_122479_() ? front : ctx.m_8125_().m_122424_();
        return this.m_49966_().m_61124_(FACE, face).m_61124_(ROTATION, rotation);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only ROTATION turns; FACE stays, so a floor monitor stays on the floor.
        return state.m_61124_(ROTATION, rotation.m_55954_(state.m_61143_(ROTATION)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation for the current ROTATION and is applied through the
        // state's m_60717_.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(ROTATION)));
    }

    /**
     * FLOOR gives UP and CEILING gives DOWN, ignoring ROTATION. WALL gives ROTATION.
     */
    private static Direction getFront(BlockState state) {
        return switch (state.m_61143_(FACE)) {
            case FLOOR -> Direction.UP;
            case CEILING -> Direction.DOWN;
            case WALL -> state.m_61143_(ROTATION);
        };
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (!level.f_46443_ && level.m_7702_(pos) instanceof MonitorBlockEntity te) {
            // Subtracting the block's coordinates makes the hit point relative to the block: a hit
            // at x 10.25 on block x 10 passes 0.25.
            te.onBlockActivated(hit.m_82434_(), hit.m_82450_().f_82479_ - pos.m_123341_(),
                    hit.m_82450_().f_82480_ - pos.m_123342_(),
                    hit.m_82450_().f_82481_ - pos.m_123343_(), player.m_36341_());
        }

        // This runs on both sides: only a click on the front face gives SUCCESS. A click on any
        // other face gives PASS even after the server has called onBlockActivated.
        return getFront(state) == hit.m_82434_() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    public void m_5871_(ItemStack stack, BlockGetter world, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip text comes from ClientUtil under the key "monitor".
        ClientUtil.tooltip("monitor", tooltip);
    }

    static {
        // Both fields reuse shared vanilla properties from BlockStateProperties, so they are
        // assigned once when the class loads.
        FACE = BlockStateProperties.f_61376_;
        ROTATION = BlockStateProperties.f_61374_;
    }

}
