/*
 * Implements the GPU's Lua drawing calls on top of ctx. Lua coordinates start at 1 and are shifted
 * to 0-based before drawing. Rectangles are clipped here, and single pixels go through ctx.set.
 * Drawing changes only what ctx holds; sync hands it on through ctx.sync.
 */
package com.soldalin.ccexpand.gpu;

import com.soldalin.ccexpand.api.LuaException;
import com.soldalin.ccexpand.api.LuaMethod;
import com.soldalin.ccexpand.gpu.font.FontManager;
import com.soldalin.ccexpand.util.ParamCheck;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The GPU's Lua drawing methods; coordinates are 1-based, colours ARGB numbers.
 */
public class GPUImpl extends BaseGPU {

    public GPUImpl(GPUContext ctx) {
        super(ctx);
    }

    @LuaMethod
    public Object[] getSize() {
        // Returned as an array, so callInt gives Lua two values: width, then height.
        return new Object[] { ctx.getWidth(), ctx.getHeight() };
    }

    @LuaMethod
    public void fill(Object[] args) throws LuaException {
        // Only the colour is read; the rectangle is the whole screen.
        int color = ParamCheck.getInt(args, 0);
        rect(0, 0, ctx.getWidth(), ctx.getHeight(), color);
    }

    @LuaMethod
    public void filledRectangle(Object[] args) throws LuaException {
        // Lua (1, 1) becomes pixel (0, 0). For example, filledRectangle(3, 2, 4, 2, c) sets x from
        // 2 to 5 and y from 1 to 2.
        int x = ParamCheck.getInt(args, 0) - 1;
        int y = ParamCheck.getInt(args, 1) - 1;
        int w = ParamCheck.getInt(args, 2);
        int h = ParamCheck.getInt(args, 3);
        int color = ParamCheck.getInt(args, 4);
        rect(x, y, w, h, color);
    }

    /** Draws text with its top-left corner at (x, y), setting each pixel a glyph covers. */
    @LuaMethod
    public void drawText(Object[] args) throws LuaException {
        int x = ParamCheck.getInt(args, 0) - 1;
        int y = ParamCheck.getInt(args, 1) - 1;
        String text = ParamCheck.getString(args, 2);
        int color = ParamCheck.getInt(args, 3);

        // A 1x1 image is enough to get FontMetrics before the text's size is known.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        FontMetrics metrics = pg.getFontMetrics(FontManager.getFont());
        pg.dispose();
        int w = metrics.stringWidth(text);
        int h = metrics.getHeight();
        // Empty text measures 0 wide, so nothing is drawn.
        if (w <= 0 || h <= 0) {
            return;
        }

        BufferedImage glyphs = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = glyphs.createGraphics();
        // Without antialiasing a pixel is either covered or not, so colours stay exact.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(FontManager.getFont());
        // The baseline is placed at the ascent, so the top of the text lands on row 0 of the
        // image.
        g.drawString(text, 0, metrics.getAscent());
        g.dispose();

        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // The image starts transparent, so a non-zero alpha marks a pixel a glyph covered.
                if ((glyphs.getRGB(px, py) >>> 24) != 0) {
                    ctx.set(x + px, y + py, color);
                }
            }
        }
    }

    @LuaMethod
    public void sync() {
        ctx.sync();
    }

    /** Sets the 0-based rectangle's pixels, clipped to the screen. */
    private void rect(int x, int y, int w, int h, int color) {
        int x0 = Math.max(x, 0);
        int y0 = Math.max(y, 0);
        // The sums are done in long so that x + w past Integer.MAX_VALUE cannot wrap. A negative w
        // or h gives an end before the start, and nothing is drawn.
        int x1 = (int) Math.min((long) x + w, ctx.getWidth());
        int y1 = (int) Math.min((long) y + h, ctx.getHeight());
        // Columns are the outer loop; each pixel inside the clip goes through ctx.set.
        for (int px = x0; px < x1; px++) {
            for (int py = y0; py < y1; py++) {
                ctx.set(px, py, color);
            }
        }
    }
}
