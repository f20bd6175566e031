/** Stand-in for Forge's RegistryObject (not the real program): a registry entry filled once registration ran. */
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    /** Throws IllegalStateException before its DeferredRegister was registered. */
    @Override
    public T get() {
        T current = value;
        if (current == null) {
            throw new IllegalStateException("Registry object not present: " + id);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    void updateReference(Object value) {
        this.value = (T) value;
    }
}
