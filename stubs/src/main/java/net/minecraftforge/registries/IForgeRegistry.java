/** Stand-in for Forge's IForgeRegistry (not the real program): named values of one registry, in registration order. */
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    ResourceKey<? extends Registry<V>> getRegistryKey();

    /** Throws IllegalStateException when the name is taken. */
    void register(ResourceLocation key, V value);

    /** Null when the value is not registered. */
    ResourceLocation getKey(V value);

    /** Null when nothing has that name. */
    V getValue(ResourceLocation key);

    Set<ResourceLocation> getKeys();
}
