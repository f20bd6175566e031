/** Stand-in for CC: Tweaked's ItemMapLikeRenderer (not the real program): draws a held item like a map; the arm and hand transforms are not rebuilt. */
package dan200.computercraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public abstract class ItemMapLikeRenderer {
    protected abstract void renderItem(PoseStack transform, MultiBufferSource render, ItemStack stack, int light);

    public void renderItemFirstPerson(PoseStack transform, MultiBufferSource render, int lightTexture,
            InteractionHand hand, float pitch, float equipProgress, float swingProgress, ItemStack stack) {
        transform.m_85836_();
        renderItem(transform, render, stack, lightTexture);
        transform.m_85849_();
    }
}
