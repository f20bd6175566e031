/** Stand-in for CC: Tweaked's RenderTypes (not the real program): the render type terminals are drawn with. */
package dan200.computercraft.client.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class RenderTypes {
    public static final RenderType TERMINAL =
            RenderType.m_110497_(new ResourceLocation("computercraft", "textures/gui/term_font.png"));

    private RenderTypes() {
    }
}
