/** Stand-in for Forge's ModConfig (not the real program): one config file a mod registered, by type. */
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON,
        SERVER
    }

    private final Type type;

    public ModConfig(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
