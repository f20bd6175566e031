/** Stand-in for Minecraft's Block (not the real program): a block type with its state definition and default state. */
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** Declares the block's state properties; a plain block has none. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    /** The state to place; null means the block cannot be placed. */
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    public void m_5871_(ItemStack stack, BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** The BlockItem made for this block, or null. */
    @Override
    public Item m_5456_() {
        return Item.BY_BLOCK.get(this);
    }
}
