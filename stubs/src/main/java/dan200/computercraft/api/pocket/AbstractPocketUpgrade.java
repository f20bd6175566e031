/** Stand-in for CC: Tweaked's AbstractPocketUpgrade (not the real program): a pocket computer upgrade with its id and item. */
package dan200.computercraft.api.pocket;

import dan200.computercraft.api.peripheral.IPeripheral;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractPocketUpgrade {
    private final ResourceLocation id;
    private final ItemStack stack;

    protected AbstractPocketUpgrade(ResourceLocation id, ItemStack stack) {
        this.id = id;
        this.stack = stack;
    }

    public final ResourceLocation getUpgradeID() {
        return id;
    }

    @Nullable
    public abstract IPeripheral createPeripheral(IPocketAccess access);
}
