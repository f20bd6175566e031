/** Stand-in for Minecraft's GameRenderer (not the real program): hands out the position-texture shader handle. */
package net.minecraft.client.renderer;

public final class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance();

    private GameRenderer() {
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }
}
