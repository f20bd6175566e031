/** Stand-in for Minecraft's StateDefinition (not the real program): the properties of an owner and its default state. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final S any;

    private StateDefinition(S any) {
        this.any = any;
    }

    /** The state with every property at its first value. */
    public S m_61090_() {
        return any;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> m_61104_(Property<?>... added) {
            Collections.addAll(properties, added);
            return this;
        }

        /** Builds the definition, making its default state through factory(owner, values). */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Object>, S> factory) {
            Map<Property<?>, Object> values = new LinkedHashMap<>();
            for (Property<?> property : properties) {
                values.put(property, property.getPossibleValues().get(0));
            }
            return new StateDefinition<>(factory.apply(owner, values));
        }
    }
}
