/** Stand-in for CC: Tweaked's RegistryEntry (not the real program): a registered value and its id. */
package dan200.computercraft.shared.platform;

import net.minecraft.resources.ResourceLocation;

public interface RegistryEntry<T> {
    T get();

    ResourceLocation id();
}
