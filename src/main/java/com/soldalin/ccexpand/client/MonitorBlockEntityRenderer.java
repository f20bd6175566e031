/*
 * Draws a monitor block's current screen texture as one emissive quad on its facing side. The
 * texture comes from a TextureCacheImpl that is created on first use and stored in te.clientCache.
 * Nothing is drawn while te.screen is empty or the cache has no texture yet.
 */
package com.soldalin.ccexpand.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.soldalin.ccexpand.block.entity.MonitorBlockEntity;
import com.soldalin.ccexpand.screen.TextureCacheImpl;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

public class MonitorBlockEntityRenderer implements BlockEntityRenderer<MonitorBlockEntity> {
    public MonitorBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(MonitorBlockEntity te, float partialTick,
            PoseStack stack, MultiBufferSource buffer, int pPackedLight,
            int pPackedOverlay) {
        if (te.screen.length == 0) {
            return;
        }

        // Created on first render and kept on the block entity, so later frames reuse it.
        if (te.clientCache == null) {
            te.clientCache = new TextureCacheImpl(te);
        }

        ResourceLocation tex = te.clientCache.getTexture();

        if (tex == null) {
            return;
        }
        stack.m_85836_();

        Direction facing = te.getDirection();
        // Moving to the centre before rotating and back by -0.5 afterwards makes the rotations
        // pivot on the block centre rather than its corner.
        stack.m_85837_(0.5, 0.5, 0.5);
        if (facing.m_122434_() != Direction.Axis.Y) {
            stack.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
        }
        else {
            // Rotate an appropriate amount around the Y axis, and then 90 degrees up or down.
            stack.m_252781_(Axis.f_252436_.m_252977_(-te.getRotationDirection().m_122435_()));
            stack.m_252781_(Axis.f_252529_.m_252977_(-facing.m_122430_() * 90));
        }

        stack.m_85837_(-0.5, -0.5, -0.5);
        final var mat = stack.m_85850_().m_252922_();
        final var nor = stack.m_85850_().m_252943_();
        // Compute the normal.
        var n = new Vector3f(facing.m_122429_(), facing.m_122430_(), facing.m_122431_());
        n.mul(nor);

        final var buf = buffer.m_6299_(RenderType.m_110473_(tex));
        // The same b is given to both light components, so the glow follows te.brightness and not
        // the light around the block.
        int b = Mth.m_14045_(te.brightness, 0, 15);
        int emissiveLight = LightTexture.m_109885_(b, b);
        // 1.001 puts the quad just outside the block's face at z = 1, so it does not share a plane
        // with the block's own face.
        float z = 1.001F;
        // The four corners go (1,1), (0,1), (0,0), (1,0), with v running opposite to y, so texture
        // row 0 lands on the top edge and the image shows upright.
        buf.m_252986_(mat, 1, 1, z)
                .m_85950_(1, 1, 1, 1)
                .m_7421_(1, 0)
                .m_86008_(pPackedOverlay)
                .m_85969_(emissiveLight)
                .m_252939_(nor, 0, 0, 1)
                .m_5752_();

        buf.m_252986_(mat, 0, 1, z)
                .m_85950_(1, 1, 1, 1)
                .m_7421_(0, 0)
                .m_86008_(pPackedOverlay)
                .m_85969_(emissiveLight)
                .m_252939_(nor, 0, 0, 1)
                .m_5752_();

        buf.m_252986_(mat, 0, 0, z)
                .m_85950_(1, 1, 1, 1)
                .m_7421_(0, 1)
                .m_86008_(pPackedOverlay)
                .m_85969_(emissiveLight)
                .m_252939_(nor, 0, 0, 1)
                .m_5752_();

        buf.m_252986_(mat, 1, 0, z)
                .m_85950_(1, 1, 1, 1)
                .m_7421_(1, 1)
                .m_86008_(pPackedOverlay)
                .m_85969_(emissiveLight)
                .m_252939_(nor, 0, 0, 1)
                .m_5752_();
        stack.m_85849_();
    }
}
