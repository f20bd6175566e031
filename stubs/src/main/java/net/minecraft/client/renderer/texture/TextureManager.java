/** Stand-in for Minecraft's TextureManager (not the real program): registers dynamic textures under generated names and releases them. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();
    private final Map<String, Integer> prefixCounts = new HashMap<>();

    /** Registers the texture as minecraft:dynamic/<prefix>_<n>, n counting up from 1 per prefix. */
    public ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = prefixCounts.merge(prefix, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + prefix + "_" + n);
        textures.put(location, texture);
        return location;
    }

    /** Drops the texture registered at that location and closes it. */
    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = textures.remove(location);
        if (texture != null) {
            texture.close();
        }
    }

    /** The texture registered at that location; null when none. */
    public AbstractTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
