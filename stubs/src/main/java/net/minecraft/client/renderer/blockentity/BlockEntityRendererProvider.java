/** Stand-in for Minecraft's BlockEntityRendererProvider (not the real program): makes a block entity renderer. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer is made with; the stand-in has nothing in it. */
    class Context {
    }
}
