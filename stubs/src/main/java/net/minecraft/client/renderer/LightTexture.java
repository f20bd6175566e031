/** Stand-in for Minecraft's LightTexture (not the real program): packs block and sky light into one int. */
package net.minecraft.client.renderer;

public final class LightTexture {
    private LightTexture() {
    }

    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
