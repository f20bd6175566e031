/** Stand-in for CC: Tweaked's ComputerItem (not the real program): the item that places a computer block. */
package dan200.computercraft.shared.computer.items;

import dan200.computercraft.shared.computer.blocks.ComputerBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

public class ComputerItem extends BlockItem {
    public ComputerItem(ComputerBlock<?> block, Item.Properties settings) {
        super(block, settings);
    }
}
