/*
 * Declares three texture operations: invalidate, cleanup, and getTexture returning a
 * ResourceLocation.
 */
package com.soldalin.ccexpand.screen;

import net.minecraft.resources.ResourceLocation;

public interface TextureCache {
    void invalidate();
    void cleanup();
    ResourceLocation getTexture();
}
