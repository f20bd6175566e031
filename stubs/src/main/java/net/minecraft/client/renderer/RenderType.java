/** Stand-in for Minecraft's RenderType (not the real program): a render type for a texture; nothing is drawn with it. */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    protected RenderType() {
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType();
    }

    public static RenderType m_110497_(ResourceLocation texture) {
        return new RenderType();
    }
}
