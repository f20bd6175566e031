/** Stand-in for CC: Tweaked's FixedWidthFontRenderer (not the real program): terminal drawing calls, which draw nothing here. */
package dan200.computercraft.client.render.text;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class FixedWidthFontRenderer {
    private FixedWidthFontRenderer() {
    }

    public static QuadEmitter toVertexConsumer(PoseStack transform, VertexConsumer consumer) {
        return new QuadEmitter(transform, consumer);
    }

    /** Drawing: does nothing. */
    public static void drawEmptyTerminal(QuadEmitter emitter, float x, float y, float width, float height) {
    }

    /** Drawing: does nothing. */
    public static void drawQuad(QuadEmitter emitter, float x, float y, float z, float width, float height,
            int colour, int light) {
    }

    public record QuadEmitter(PoseStack poseStack, VertexConsumer consumer) {
    }
}
