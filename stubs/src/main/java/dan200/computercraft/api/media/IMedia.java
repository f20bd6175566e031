/** Stand-in for CC: Tweaked's IMedia (not the real program): an item a disk drive can mount. */
package dan200.computercraft.api.media;

import dan200.computercraft.api.filesystem.Mount;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface IMedia {
    @Nullable
    String getLabel(ItemStack stack);

    boolean setLabel(ItemStack stack, @Nullable String label);

    @Nullable
    Mount createDataMount(ItemStack stack, ServerLevel level);
}
