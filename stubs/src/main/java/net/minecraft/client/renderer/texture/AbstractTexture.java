/** Stand-in for Minecraft's AbstractTexture (not the real program): a texture the texture manager can hold and release. */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
