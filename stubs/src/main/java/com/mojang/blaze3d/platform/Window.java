/** Stand-in for Mojang's Window (not the real program): a 854x480 window with a gui scale and the keys held down. */
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;

    private final Set<Integer> keysDown = new HashSet<>();
    private double guiScale = 2.0;

    public double m_85449_() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(WIDTH / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(HEIGHT / guiScale);
    }

    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
