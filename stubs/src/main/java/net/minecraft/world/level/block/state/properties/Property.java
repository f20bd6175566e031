/** Stand-in for Minecraft's Property (not the real program): a named block state property with its allowed values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    /** The allowed values; the first is the default. */
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
