/** Stand-in for CC: Tweaked's ComputerBlock (not the real program): a block whose entity is a computer. */
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.shared.platform.RegistryEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Makes the computer's block entity and its drop item. No ticker is given, so the block never
 * calls serverTick, unlike CC: Tweaked, whose computer block ticks its entity.
 */
public class ComputerBlock<T extends ComputerBlockEntity> extends Block implements EntityBlock {
    private final RegistryEntry<BlockEntityType<T>> type;

    public ComputerBlock(BlockBehaviour.Properties properties, RegistryEntry<BlockEntityType<T>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return type.get().m_155264_(pos, state);
    }

    /** The item this computer drops as: it keeps the computer's id and label. */
    protected ItemStack getItem(ComputerBlockEntity computer) {
        ItemStack stack = new ItemStack(this);
        if (computer.getComputerID() >= 0) {
            stack.m_41784_().m_128405_("ComputerId", computer.getComputerID());
        }
        if (computer.getLabel() != null) {
            stack.m_41714_(Component.m_237113_(computer.getLabel()));
        }
        return stack;
    }
}
