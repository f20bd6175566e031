/** Stand-in for Minecraft's MutableComponent (not the real program): text with a key, arguments and a style. */
package net.minecraft.network.chat;

import java.util.Arrays;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private ChatFormatting style;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = format;
        return this;
    }

    @Override
    public String getString() {
        return text != null ? text : key;
    }

    /** The translation key, or null for a literal. */
    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    @Override
    public String toString() {
        return text != null ? text : key + Arrays.toString(args);
    }
}
