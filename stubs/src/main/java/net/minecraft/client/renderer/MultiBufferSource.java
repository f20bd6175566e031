/** Stand-in for Minecraft's MultiBufferSource (not the real program): gives the vertex consumer for a render type. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);
}
