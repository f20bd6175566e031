/** Stand-in for Forge's ForgeConfigSpec (not the real program): config values with defaults and validity rules. */
package net.minecraftforge.common;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/** The spec a Builder made; its values live in the ConfigValues the builder handed out. */
public class ForgeConfigSpec {
    private ForgeConfigSpec() {
    }

    public static class Builder {
        /** Runs the holder's constructor on this builder and pairs the holder with the finished spec. */
        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> holderFactory) {
            T holder = holderFactory.apply(this);
            return Pair.of(holder, new ForgeConfigSpec());
        }

        /** Comments and translation keys only label the config file, which is not written here. */
        public Builder comment(String... lines) {
            return this;
        }

        public Builder translation(String key) {
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return new ConfigValue<>(() -> defaultValue, value -> defaultValue.getClass().isInstance(value));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return new IntValue(defaultValue, min, max);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return new ConfigValue<>(defaultSupplier,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private volatile T value;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        /** The value set by the host when it is valid, else the default. */
        @Override
        public T get() {
            T current = value;
            return current != null && validator.test(current) ? current : defaultSupplier.get();
        }

        /** Host side: what the config file would hold; takes effect for the next get(). */
        public void set(T value) {
            this.value = value;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(() -> defaultValue, value -> value instanceof Integer i && i >= min && i <= max);
        }
    }
}
