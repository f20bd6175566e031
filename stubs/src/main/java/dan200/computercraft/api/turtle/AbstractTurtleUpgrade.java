/** Stand-in for CC: Tweaked's AbstractTurtleUpgrade (not the real program): a turtle upgrade with its id, kind and item. */
package dan200.computercraft.api.turtle;

import dan200.computercraft.api.peripheral.IPeripheral;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractTurtleUpgrade {
    private final ResourceLocation id;
    private final TurtleUpgradeType type;
    private final ItemStack stack;

    protected AbstractTurtleUpgrade(ResourceLocation id, TurtleUpgradeType type, ItemStack stack) {
        this.id = id;
        this.type = type;
        this.stack = stack;
    }

    public final ResourceLocation getUpgradeID() {
        return id;
    }

    @Nullable
    public abstract IPeripheral createPeripheral(ITurtleAccess turtle, TurtleSide side);
}
