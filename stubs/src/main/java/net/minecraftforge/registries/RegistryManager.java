/** Stand-in for Forge's RegistryManager (not the real program): every registry by its key, made on first request. */
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryManager {
    private static final Map<ResourceLocation, IForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    private RegistryManager() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <V> IForgeRegistry<V> getRegistry(ResourceKey<? extends Registry<V>> key) {
        return (IForgeRegistry<V>) REGISTRIES.computeIfAbsent(key.location(), location -> new ForgeRegistry<>(key));
    }

    /** For the loader: the keys of every registry so far, in the order they were first requested. */
    public static synchronized List<ResourceKey<? extends Registry<?>>> getRegistryKeys() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        REGISTRIES.values().forEach(registry -> keys.add(registry.getRegistryKey()));
        return keys;
    }
}
