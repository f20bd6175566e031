/** Stand-in for Forge's ForgeRegistry (not the real program): the map behind an IForgeRegistry. */
package net.minecraftforge.registries;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Pairs a name map with an identity value map under one lock; unlike Forge's ForgeRegistry, it
 * assigns no integer ids and never freezes.
 */
class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<? extends Registry<V>> registryKey;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    ForgeRegistry(ResourceKey<? extends Registry<V>> registryKey) {
        this.registryKey = registryKey;
    }

    @Override
    public ResourceKey<? extends Registry<V>> getRegistryKey() {
        return registryKey;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        if (byName.containsKey(key)) {
            throw new IllegalStateException("Duplicate " + key + " in registry " + registryKey.location());
        }
        byName.put(key, value);
        byValue.put(value, key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return byName.get(key);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byName.keySet()));
    }
}
