/*
 * Turns a monitor's pixel array into a registered dynamic texture and rebuilds it lazily.
 * invalidate() only clears the valid flag. The next getTexture() call then frees the old texture
 * and uploads a new one. cleanup() frees everything without building anything.
 */
package com.soldalin.ccexpand.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.soldalin.ccexpand.block.entity.MonitorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A monitor's pixels as a dynamic texture, uploaded again after invalidate().
 */
public class TextureCacheImpl implements TextureCache {

    private final MonitorBlockEntity monitor;
    private DynamicTexture texture;
    private ResourceLocation location;
    /**
     * False until a texture has been built, and false again after invalidate() or cleanup().
     * getTexture() rebuilds only while it is false.
     */
    private boolean valid;

    public TextureCacheImpl(MonitorBlockEntity monitor) {
        this.monitor = monitor;
    }

    @Override
    public void invalidate() {
        valid = false;
    }

    @Override
    public void cleanup() {
        if (texture != null) {
            texture.close();
            texture = null;
        }
        if (location != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(location);
            location = null;
        }
        valid = false;
    }

    /** Null while the monitor has no pixels. */
    @Override
    public ResourceLocation getTexture() {
        int[] pixels = monitor.screen;
        if (pixels.length == 0) {
            return null;
        }
        if (!valid) {
            // Closes the previous texture and clears its location before the fields are replaced
            // by the new ones.
            cleanup();
            int size = MonitorBlockEntity.SIZE;
            NativeImage image = new NativeImage(size, size, false);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Reads row by row, so pixels must hold at least SIZE * SIZE entries or this
                    // throws ArrayIndexOutOfBoundsException. With the swap below, 0xFFFF0000 is
                    // stored as 0xFF0000FF.
                    int argb = pixels[y * size + x];
                    // NativeImage holds ABGR, so red and blue swap.
                    image.m_84988_(x, y, (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
                }
            }
            texture = new DynamicTexture(image);
            location = Minecraft.m_91087_().m_91097_().m_118490_("ccexpand_monitor", texture);
            valid = true;
        }
        return location;
    }
}
