package com.soldalin.ccexpand.gpu.font;

import java.awt.Font;

/**
 * Holds the font the GPU draws text with: Java's monospaced font at 12 points.
 */
public class FontManager {

    private static Font font;

    public static void init() {
        font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    }

    /** The loaded font; loads it first when init() has not run. */
    public static Font getFont() {
        if (font == null) {
            init();
        }
        return font;
    }
}
