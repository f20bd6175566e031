/*
 * Replaces the first-person drawing of held custom pocket computers with a framed screen image.
 * The render-hand handler cancels the normal draw for those items and passes the event's pose,
 * buffers, light, hand and animation values to a nested map-like renderer. That renderer looks up
 * the image bytes cached for the item's instance ID and turns them into a dynamic texture through
 * a per-ID CachedTexture that rebuilds only when the bytes change. It then draws a tinted frame, a
 * light indicator and either the image or an empty terminal. All drawing uses a content-sized
 * coordinate space that is scaled down to fit the held item.
 */
package com.soldalin.ccexpand.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.soldalin.ccexpand.item.CustomPocketComputerItem;

import dan200.computercraft.client.pocket.ClientPocketComputers;
import dan200.computercraft.client.render.ItemMapLikeRenderer;
import dan200.computercraft.client.render.RenderTypes;
import dan200.computercraft.client.render.text.FixedWidthFontRenderer;
import dan200.computercraft.core.util.Colour;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Registered on the Forge bus for the client only, so the static handler below runs without manual
 * registration.
 */
@Mod.EventBusSubscriber(modid = "ccexpand_peripherals", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class PocketHeldScreenOverlay {
    /**
     * One shared renderer instance keeps the per-instance texture cache alive across frames.
     */
    private static final CustomPocketMapRenderer RENDERER = new CustomPocketMapRenderer();

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        ItemStack stack = event.getItemStack();
        // Empty stacks and other items fall through to normal hand rendering untouched.
        if (stack.m_41619_() || !(stack.m_41720_() instanceof CustomPocketComputerItem)) {
            return;
        }

        // 阻止常规渲染，不绘制原模型
        event.setCanceled(true);
        // The event's pose, buffers, light, hand, pitch, equip and swing values go to the
        // first-person routine inherited from ItemMapLikeRenderer, which draws through renderItem
        // below.
        RENDERER.renderItemFirstPerson(
                event.getPoseStack(),
                event.getMultiBufferSource(),
                event.getPackedLight(),
                event.getHand(),
                event.getInterpolatedPitch(),
                event.getEquipProgress(),
                event.getSwingProgress(),
                stack
        );
    }

    /**
     * Draws the held pocket as a content area the size of the image, surrounded by a 12-unit frame
     * on top and sides and a 20-unit bottom strip carrying the light.
     */
    private static final class CustomPocketMapRenderer extends ItemMapLikeRenderer {
        private static final int BORDER = 12;
        private static final int LIGHT_HEIGHT = 8;
        /**
         * Zero padding makes the content area exactly the image size.
         */
        private static final int CONTENT_PADDING = 0;
        private static final ResourceLocation FRAME = new ResourceLocation("ccexpand_peripherals", "textures/gui/computer_ui.png");
        private static final ResourceLocation BOTTOM = new ResourceLocation("ccexpand_peripherals", "textures/gui/pocket/pocket_bottom.png");
        /**
         * Concurrent map holding one CachedTexture per instance ID; an entry is created the first
         * time that ID is rendered.
         */
        private final Map<UUID, CachedTexture> textures = new ConcurrentHashMap<>();

        @Override
        protected void renderItem(PoseStack stack, MultiBufferSource buffer, ItemStack itemStack, int light) {
            UUID id = PocketComputerItem.getInstanceID(itemStack);
            // Without an instance ID there is neither image data nor a cache entry, so the empty
            // terminal path is taken.
            byte[] bytes = id == null ? null : PocketImageCache.get(id);
            CachedTexture cached = id == null ? null : textures.computeIfAbsent(id, ignored -> new CachedTexture());
            // A texture location exists only when bytes are cached and decoding succeeded;
            // otherwise null selects the empty terminal below.
            ResourceLocation texture = cached != null && bytes != null ? cached.updateAndGet(id, bytes) : null;
            // With no bytes the content defaults to 156 by 180; with bytes the last decoded size
            // is used, which stays at CachedTexture's 256 by 256 if no decode has succeeded yet,
            // and Math.max keeps it at least 1.
            int textureWidth = bytes != null && cached != null ? Math.max(1, cached.width) : 156;
            int textureHeight = bytes != null && cached != null ? Math.max(1, cached.height) : 180;
            int width = textureWidth + CONTENT_PADDING * 2;
            int height = textureHeight + CONTENT_PADDING * 2 ;
            stack.m_85836_();
            stack.m_252781_(Axis.f_252436_.m_252977_(180));
            stack.m_252781_(Axis.f_252403_.m_252977_(180));
            stack.m_85841_(0.5f, 0.5f, 0.5f);
            // The largest outer dimension is mapped to 0.75 units; for the 156 by 180 default,
            // width+24 is 180 and height+24+8 is 212, so the scale is 0.75/212, about 0.0035.
            float scale = 0.75f / Math.max(width + BORDER * 2f, height + BORDER * 2f + LIGHT_HEIGHT);
            stack.m_85841_(scale, scale, -1);
            // Shifting by half the content size centres the content area, not the frame, on the
            // origin.
            stack.m_85837_(-0.5 * width, -0.5 * height, 0.0);
            // The item's colour tints the frame and the bottom strip.
            int colour = ((PocketComputerItem) itemStack.m_41720_()).getColour(itemStack);
            Matrix4f matrix = stack.m_85850_().m_252922_();
            renderFrame(matrix, buffer, colour, light, width, height);
            // A missing client computer or a light state of -1 both give black; any other state is
            // used as the RGB colour.
            int lightColour = ClientPocketComputers.get(itemStack) == null
                    ? Colour.BLACK.getHex()
                    : ClientPocketComputers.get(itemStack).getLightState() == -1
                    ? Colour.BLACK.getHex()
                    : ClientPocketComputers.get(itemStack).getLightState();
            renderLight(stack, buffer, lightColour, width, height);
            // The image is drawn as one quad covering the whole texture, at depth 0.002 so it sits
            // apart from the frame at 0 and the light at 0.001.
            if (texture != null) {
                VertexConsumer vc = buffer.m_6299_(RenderType.m_110497_(texture));
                float x0 = 0;
                float x1 = textureWidth;
                float y0 = 0;
                float y1 = textureHeight;
                vc.m_252986_(matrix, x0, y0, 0.002f).m_6122_(255, 255, 255, 255).m_7421_(0.0f, 0.0f)
                        .m_85969_(15728880).m_5752_();
                vc.m_252986_(matrix, x0, y1, 0.002f).m_6122_(255, 255, 255, 255).m_7421_(0.0f, 1.0f)
                        .m_85969_(15728880).m_5752_();
                vc.m_252986_(matrix, x1, y1, 0.002f).m_6122_(255, 255, 255, 255).m_7421_(1.0f, 1.0f)
                        .m_85969_(15728880).m_5752_();
                vc.m_252986_(matrix, x1, y0, 0.002f).m_6122_(255, 255, 255, 255).m_7421_(1.0f, 0.0f)
                        .m_85969_(15728880).m_5752_();
            } else {
                // Without a texture the same content area is filled as an empty terminal, so the
                // frame still shows a screen.
                FixedWidthFontRenderer.drawEmptyTerminal(
                        FixedWidthFontRenderer.toVertexConsumer(stack, buffer.m_6299_(RenderTypes.TERMINAL)),
                       0,0,
                        textureWidth,
                        textureHeight
                );
            }

            stack.m_85849_();
        }

        private static void renderFrame(Matrix4f matrix, MultiBufferSource buffer, int colour, int light, int width, int height) {
            // The packed RGB colour is split into channels because blit takes them separately.
            int red = (colour >> 16) & 0xff;
            int green = (colour >> 8) & 0xff;
            int blue = colour & 0xff;

            // Top and side borders.
            blit(matrix, buffer, FRAME, 36.0f, 36.0f, -BORDER, -BORDER, BORDER, BORDER, 0.0f, 0.0f, 12.0f, 12.0f, red, green, blue, light);
            // FRAME is addressed as a 36 by 36 sheet of 12-pixel cells: the top row gives the
            // corners and a top edge stretched to width, and the middle row gives side edges
            // stretched to height.
            blit(matrix, buffer, FRAME, 36.0f, 36.0f, 0.0f, -BORDER, width, BORDER, 12.0f, 0.0f, 24.0f, 12.0f, red, green, blue, light);
            blit(matrix, buffer, FRAME, 36.0f, 36.0f, width, -BORDER, BORDER, BORDER, 24.0f, 0.0f, 36.0f, 12.0f, red, green, blue, light);
            blit(matrix, buffer, FRAME, 36.0f, 36.0f, -BORDER, 0.0f, BORDER, height, 0.0f, 12.0f, 12.0f, 24.0f, red, green, blue, light);
            blit(matrix, buffer, FRAME, 36.0f, 36.0f, width, 0.0f, BORDER, height, 24.0f, 12.0f, 36.0f, 24.0f, red, green, blue, light);
            // Each bottom cap is 12 wide, matching BORDER, and the strip is 20 tall.
            int bpWidth = 12;
            int bpHeight = 20;

            int totalBottomWidth = width + BORDER * 2;
            // 底部分三段
            int leftBottom = bpWidth;
            int rightBottom = bpWidth;
            // The middle spans the content width; for width 156 the total is 180, the middle is
            // 156 and the right cap starts at x 156, flush with the right side border.
            int middleBottom = Math.max(0, totalBottomWidth - leftBottom - rightBottom);
            int bottomX = -BORDER;
            int bottomY = height;

            // 左
            blit(matrix, buffer, BOTTOM, 36.0f, bpHeight, bottomX, bottomY, leftBottom, bpHeight,
                    0.0f, 0.0f, leftBottom, bpHeight, red, green, blue, light);
            // The middle quad is skipped when it would have no width; it stretches the 12 to 24
            // pixel column of BOTTOM.
            if (middleBottom > 0) {
                blit(matrix, buffer, BOTTOM, 36.0f, bpHeight, bottomX + leftBottom, bottomY, middleBottom, bpHeight,
                        leftBottom, 0.0f, leftBottom + 12, bpHeight, red, green, blue, light);
            }

            // 右
            blit(matrix, buffer, BOTTOM, 36.0f, bpHeight, bottomX + leftBottom + middleBottom, bottomY, rightBottom, bpHeight,
                    24.0f, 0.0f, 36.0f, bpHeight, red, green, blue, light);
        }

        /**
         * Draws one textured, tinted quad; pixel UVs are divided by the sheet size, so u 12 to 24
         * on a 36-wide sheet becomes 0.333 to 0.667.
         */
        private static void blit(Matrix4f matrix, MultiBufferSource buffer, ResourceLocation texture,
                                 float textureWidth, float textureHeight,
                                 float x, float y, float width, float height,
                                 float u1, float v1, float u2, float v2,
                                 int red, int green, int blue, int light) {
            VertexConsumer vc = buffer.m_6299_(RenderType.m_110497_(texture));
            float minU = u1 / textureWidth;
            float minV = v1 / textureHeight;
            float maxU = u2 / textureWidth;
            float maxV = v2 / textureHeight;
            float x1 = x + width;
            float y1 = y + height;
            // Vertices go top-left, bottom-left, bottom-right, top-right, the same order as the
            // image quad in renderItem.
            vc.m_252986_(matrix, x, y, 0.0f).m_6122_(red, green, blue, 255).m_7421_(minU, minV).m_85969_(light).m_5752_();
            vc.m_252986_(matrix, x, y1, 0.0f).m_6122_(red, green, blue, 255).m_7421_(minU, maxV).m_85969_(light).m_5752_();
            vc.m_252986_(matrix, x1, y1, 0.0f).m_6122_(red, green, blue, 255).m_7421_(maxU, maxV).m_85969_(light).m_5752_();
            vc.m_252986_(matrix, x1, y, 0.0f).m_6122_(red, green, blue, 255).m_7421_(maxU, minV).m_85969_(light).m_5752_();
        }

        /**
         * Fills a 16 by 8 rectangle ending at the content's right edge, 6 units into the bottom
         * strip; for a 156 by 180 content that is x 140 to 156 and y 186 to 194.
         */
        private static void renderLight(PoseStack stack, MultiBufferSource buffer, int colour, int width, int height) {
            // OR-ing in 0xFF000000 forces full alpha, so a plain RGB light state is drawn opaque.
            FixedWidthFontRenderer.drawQuad(
                    FixedWidthFontRenderer.toVertexConsumer(stack, buffer.m_6299_(RenderTypes.TERMINAL)),
                    width - 4.0f * 4.0f,
                    height + 0.375f * 16.0f,
                    0.001f,
                    4.0f * 4.0f,
                    0.5f * 16.0f,
                    0xFF000000 | colour,
                    15728880
            );
        }
    }

    /**
     * Tracks the decoded texture for one instance and rebuilds it only when the cached bytes
     * change.
     */
    private static final class CachedTexture {
        private byte[] last;
        private DynamicTexture texture;
        private ResourceLocation location;
        /**
         * These initial sizes apply only until the first successful decode.
         */
        private int width = 256;
        private int height = 256;

        @Nullable
        ResourceLocation updateAndGet(UUID id, byte[] bytes) {
            // Arrays.equals compares content, so identical bytes in a new array reuse the existing
            // texture instead of decoding again.
            if (last != null && Arrays.equals(last, bytes) && location != null) {
                return location;
            }
            // The bytes are recorded before decoding, so later calls compare against them even if
            // this decode fails.
            last = bytes;
            try {
                // The decoded image's width and height become the content size used by renderItem.
                NativeImage img = NativeImage.m_85058_(new ByteArrayInputStream(bytes));
                width = img.m_84982_();
                height = img.m_85084_();
                // The previous DynamicTexture is closed before it is replaced.
                if (texture != null) {
                    texture.close();
                }
                texture = new DynamicTexture(img);
                // An existing location is handed back through Minecraft before a new one is made
                // from a name built with the instance ID.
                if (location != null) {
                    Minecraft.m_91087_().m_91097_().m_118513_(location);
                }
                location = Minecraft.m_91087_().m_91097_().m_118490_("custom_pocket_held_" + id, texture);
                return location;
            } catch (IOException ignored) {
                return null;
            }
        }

    }
}
