/** Stand-in for Minecraft's KeyboardHandler (not the real program): holds the clipboard text. */
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String m_90876_() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
