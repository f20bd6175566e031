/*
 * Backs a Lua "cce_gpu" peripheral with an in-memory screen of ARGB ints indexed screen[x][y].
 * Calls for setSize and getSize are answered here, and every other method name goes to a GPUImpl
 * built over this object as its GPUContext, which draws through set and asks for a redraw through
 * sync. The screen's byte size, width times height times four, is reserved in a VRAM pool at
 * construction and reallocated whenever setResolution changes the size. generateFullImage turns
 * the current screen into PNG bytes.
 */
package com.soldalin.ccexpand.item;

import com.soldalin.ccexpand.Config;
import com.soldalin.ccexpand.api.IComputer;
import com.soldalin.ccexpand.api.ITMPeripheral;
import com.soldalin.ccexpand.api.LuaException;
import com.soldalin.ccexpand.api.LuaMethod;
import com.soldalin.ccexpand.gpu.BaseGPU;
import com.soldalin.ccexpand.gpu.GPUImpl;
import com.soldalin.ccexpand.gpu.VRAM;
import com.soldalin.ccexpand.util.ParamCheck;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class PocketVirtualGPUPeripheral implements ITMPeripheral, BaseGPU.GPUContext, VRAM.VRAMObject {
    private final List<IComputer> computers = new ArrayList<>();
    private Runnable onSync;
    private final VirtualGPUImpl impl;
    private final VRAM vram;
    private int width = 256;
    private int height = 256;
    /**
     * Indexed [x][y], column first, so it is transposed when flattened for an image; writes
     * through set and initializeScreenToBlack always store an opaque colour.
     */
    private int[][] screen;
    
    public PocketVirtualGPUPeripheral(Runnable onSync) {
        // The screen is built at the default 256x256 before impl and vram exist; vram.alloc is
        // then given this object, whose getSize reports 256*256*4 = 262144 bytes at that point.
        this.screen = new int[width][height];
        this.onSync = onSync;
        initializeScreenToBlack();
        this.impl = new VirtualGPUImpl(this);
        // A Config.gpuVRAMSize of zero or less falls back to a 16777216-byte pool.
        this.vram = new VRAM(Config.gpuVRAMSize > 0 ? Config.gpuVRAMSize : 16777216L);
        vram.alloc(this);
    }
    
    @Override
    public String getType() {
        return "cce_gpu";
    }
    
    @Override
    public String[] getMethodNames() {
        // The two extra names go after all of impl's names, so impl's own names keep their
        // positions in the array.
        String[] implMethods = impl.getMethodNames();
        String[] allMethods = new String[implMethods.length + 2];
        System.arraycopy(implMethods, 0, allMethods, 0, implMethods.length);
        allMethods[implMethods.length] = "setSize";
        allMethods[implMethods.length + 1] = "getSize";
        return allMethods;
    }
    
    @Override
    public Object[] call(IComputer computer, String method, Object[] args) throws LuaException {
        // setSize and getSize are matched before impl is asked, so these two names never reach
        // impl.callInt; a name impl does not know surfaces to Lua as "No such method".
        if ("setSize".equals(method)) {
            return setSizeMethod(args);
        }
        if ("getSize".equals(method)) {
            return getSizeMethod();
        }
        try {
            return impl.callInt(computer, method, args);
        } catch (NoSuchMethodException e) {
            throw new LuaException("No such method");
        }
    }
    
    @LuaMethod
    public Object[] setSizeMethod(Object[] args) throws LuaException {
        int w = ParamCheck.getInt(args, 0);
        int h = ParamCheck.getInt(args, 1);
        setResolution(w, h);
        return new Object[0];
    }
    
    @LuaMethod
    public Object[] getSizeMethod() {
        // Returns the pair as two separate Lua values, width first.
        return new Object[] { width, height };
    }
    
    @Override
    public void attach(IComputer computer) {
        computers.add(computer);
    }
    
    @Override
    public void detach(IComputer computer) {
        computers.remove(computer);
    }
    
    @Override
    public void set(int x, int y, int color) {
        if (x >= 0 && x < width && y >= 0 && y < height) {
            int alpha = (color >> 24) & 0xFF;
            if (alpha == 0) {
                screen[x][y] = color | 0xFF000000;
            } else if (alpha == 255) {
                screen[x][y] = color;
            } else {
                int oldColor = screen[x][y];
                int oldR = (oldColor >> 16) & 0xFF;
                int oldG = (oldColor >> 8) & 0xFF;
                int oldB = oldColor & 0xFF;
                int newR = (color >> 16) & 0xFF;
                int newG = (color >> 8) & 0xFF;
                int newB = color & 0xFF;
                // Example: alpha 51 gives a blend of about 0.2, so new red 200 over old red 100
                // yields about 200*0.2 + 100*0.8 = 120 before the int cast truncates.
                float blend = alpha / 255.0f;
                int blendedR = (int) (newR * blend + oldR * (1 - blend));
                int blendedG = (int) (newG * blend + oldG * (1 - blend));
                int blendedB = (int) (newB * blend + oldB * (1 - blend));
                screen[x][y] = 0xFF000000 | (blendedR << 16) | (blendedG << 8) | blendedB;
            }
        }
    }
    
    @Override
    public void sync() {
        if (onSync != null) {
            onSync.run();
        }
    }
    
    public void setOnSync(Runnable onSync) {
        this.onSync = onSync;
    }
    
    public byte[] generateFullImage() {
        try {
            // Copies row by row into a flat array, so pixel (x, y) lands at y*width + x; at width
            // 256, pixel (3, 2) goes to index 515.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            int[] flatPixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    flatPixels[y * width + x] = screen[x][y];
                }
            }
            image.setRGB(0, 0, width, height, flatPixels, 0, width);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
    
    @Override
    public int getWidth() {
        return width;
    }
    
    @Override
    public int getHeight() {
        return height;
    }
    
    @Override
    public boolean isBuiltInGPU() {
        return true;
    }
    
    @Override
    public VRAM getVRam() {
        return vram;
    }
    
    @Override
    public long getSize() {
        // The long cast keeps width*height*4 from being computed in int arithmetic.
        return (long) width * height * 4L;
    }
    
    public void setResolution(int w, int h) throws LuaException {
        // Both sides must be at least 16; the upper bounds come from config and fall back to
        // 854x480 when the config values are zero or less, which at most means 854*480*4 = 1639680
        // bytes of VRAM.
        if (w < 16 || h < 16) {
            throw new LuaException("Resolution too small (minimum 16x16)");
        }
        int maxWidth = Config.gpuMaxWidth > 0 ? Config.gpuMaxWidth : 854;
        int maxHeight = Config.gpuMaxHeight > 0 ? Config.gpuMaxHeight : 480;
        if (w > maxWidth || h > maxHeight) {
            throw new LuaException("Resolution too large (maximum " + maxWidth + "x" + maxHeight + ")");
        }
        long newSize = (long) w * h * 4L;
        // VRAM is resized before width, height and screen change, so an exception from reallocEx
        // leaves the old screen and size in place.
        vram.reallocEx(this, newSize);
        width = w;
        height = h;
        // The new screen starts black; nothing from the old one is carried over, even when the
        // size is unchanged.
        screen = new int[w][h];
        initializeScreenToBlack();
    }
    
    private void initializeScreenToBlack() {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                screen[x][y] = 0xFF000000;
            }
        }
    }
    
    /**
     * Inner GPUImpl that adds a setSize taking raw args, sending them through the same
     * setResolution checks as the outer setSizeMethod.
     */
    private class VirtualGPUImpl extends GPUImpl {
        private final PocketVirtualGPUPeripheral gpu;
        
        public VirtualGPUImpl(PocketVirtualGPUPeripheral ctx) {
            super(ctx);
            this.gpu = ctx;
        }
        
        @LuaMethod
        public void setSize(Object[] args) throws LuaException {
            int w = ParamCheck.getInt(args, 0);
            int h = ParamCheck.getInt(args, 1);
            gpu.setResolution(w, h);
        }
    }
}
