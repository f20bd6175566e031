/*
 * Keeps a column-indexed ARGB screen array (screen[x][y]) that the inner GPUImpl's drawing methods
 * fill through set. A sync call makes the owning block entity encode the whole buffer as PNG
 * through generateFullImage and push it to viewers. In call, setSize and getSize are answered
 * locally and every other method name goes to VirtualGPUImpl. A resolution change reallocates this
 * object's VRAM first, then replaces the buffer with a black one. The VRAM is created per
 * peripheral and this object allocates itself in it at construction.
 */
package com.soldalin.ccexpand.block.entity;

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

/**
 * Virtual GPU peripheral that draws into an in-memory screen buffer owned by a
 * custom computer. Implements ITMPeripheral interface.
 */
public class VirtualGPUPeripheral implements ITMPeripheral, BaseGPU.GPUContext, VRAM.VRAMObject {

    // The CustomComputer BlockEntity this GPU is attached to
    private final CustomComputerBlockEntity blockEntity;

    // Attached computers
    private List<IComputer> computers = new ArrayList<>();

    // GPU properties
    private int width = 256;
    private int height = 256;

    // Screen data (ARGB format)
    private int[][] screen;
    

    private VirtualGPUImpl impl;
    private VRAM vram;

    public VirtualGPUPeripheral(CustomComputerBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
        // The first index is x, so the outer dimension has length width; every loop and lookup in
        // this class follows that order.
        this.screen = new int[width][height];
        initializeScreenToBlack();
        this.impl = new VirtualGPUImpl(this);
        // The VRAM capacity is Config.gpuVRAMSize when positive, otherwise 16 * 1024 * 1024 =
        // 16,777,216 bytes.
        this.vram = new VRAM(Config.gpuVRAMSize > 0 ? Config.gpuVRAMSize : 16L * 1024 * 1024);
        vram.alloc(this);
    }

    // --------------- ITMPeripheral Interface ---------------

    @Override
    public String getType() {
        return "cce_gpu";
    }

    @Override
    public String[] getMethodNames() {
        String[] implMethods = impl.getMethodNames();
        String[] allMethods = new String[implMethods.length + 2]; // +2 for setSize and getSize
        System.arraycopy(implMethods, 0, allMethods, 0, implMethods.length);
        allMethods[implMethods.length] = "setSize";
        allMethods[implMethods.length + 1] = "getSize";
        return allMethods;
    }

    @Override
    public Object[] call(IComputer computer, String method, Object[] arguments) throws LuaException {
        // These two names are checked before delegation, so these handlers run even if impl
        // exposes a method with the same name.
        if ("setSize".equals(method)) {
            return setSizeMethod(arguments);
        }
        if ("getSize".equals(method)) {
            return getSizeMethod();
        }
        try {
            return impl.callInt(computer, method, arguments);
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
        // Width and height are returned as two separate Lua values.
        return new Object[] { width, height };
    }

    /** Peripheral attach */
    @Override
    public void attach(IComputer computer) {
        // Duplicates are not filtered here; CustomComputerBlockEntity calls attach only when its
        // ServerComputer changes.
        computers.add(computer);
    }

    /** Peripheral detach */
    @Override
    public void detach(IComputer computer) {
        computers.remove(computer);
    }

    // --------------- GPUContext Interface ---------------

    @Override
    public void set(int x, int y, int color) {
        // Writes outside the current resolution are dropped without error.
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return;
        }

        int alpha = (color >> 24) & 0xFF;

        // Zero alpha is drawn as fully opaque, so 0x00FF0000 is stored as 0xFFFF0000 and colors
        // given without an alpha byte still show.
        if (alpha == 0) {
            screen[x][y] = color | 0xFF000000;
        } else if (alpha == 255) {
            screen[x][y] = color;
        } else {
            // Partial alpha blends linearly over the stored pixel: new red 200 over old red 100 at
            // alpha 51 (ratio 0.2) gives roughly 40 + 80 = 120, truncated by the int cast.
            int oldColor = screen[x][y];

            int oldR = (oldColor >> 16) & 0xFF;
            int oldG = (oldColor >> 8) & 0xFF;
            int oldB = oldColor & 0xFF;

            int newR = (color >> 16) & 0xFF;
            int newG = (color >> 8) & 0xFF;
            int newB = color & 0xFF;

            float ratio = alpha / 255.0f;

            int blendedR = (int) (newR * ratio + oldR * (1 - ratio));
            int blendedG = (int) (newG * ratio + oldG * (1 - ratio));
            int blendedB = (int) (newB * ratio + oldB * (1 - ratio));

            // Output an opaque color to the background (0xFF......)
            screen[x][y] = (0xFF << 24) | (blendedR << 16) | (blendedG << 8) | blendedB;
        }
    }

    /**
     * Each sync re-encodes and sends the entire image, not only the changed pixels.
     */
    @Override
    public void sync() {
        // Notify the BlockEntity to send image update
        blockEntity.sendImageUpdate();
    }

    // --------------- Virtual GPU Methods ---------------

    public byte[] generateFullImage() {
        // Any failure while building or encoding yields null, which sendFullImageToPlayer checks
        // before sending.
        try {
            // Create BufferedImage
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            // Fill with pixel data, row by row
            int[] flatPixels = new int[width * height];
            // The column-indexed screen is copied into a row-major array (index y * width + x),
            // matching the scansize of width passed to setRGB.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    flatPixels[y * width + x] = screen[x][y];
                }
            }
            image.setRGB(0, 0, width, height, flatPixels, 0, width);

            // Encode to bytes
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            return baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Get GPU width */
    @Override
    public int getWidth() {
        return width;
    }

    /** Get GPU height */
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
        // The long cast keeps the product from overflowing int; at the 854x480 default maximum the
        // size is 1,639,680 bytes.
        long totalPixels = (long) width * height;
        long bytesPerPixel = 4L;
        return totalPixels * bytesPerPixel;
    }

    /** Set GPU resolution */
    public void setResolution(int newWidth, int newHeight) throws LuaException {
        // The 16-pixel minimum is checked before the configured maximum.
        if (newWidth < 16 || newHeight < 16) {
            throw new LuaException("Resolution too small (minimum 16x16)");
        }

        // Config limits apply only when positive, otherwise the limits fall back to 854x480.
        int maxWidth = Config.gpuMaxWidth > 0 ? Config.gpuMaxWidth : 854;
        int maxHeight = Config.gpuMaxHeight > 0 ? Config.gpuMaxHeight : 480;

        if (newWidth > maxWidth || newHeight > maxHeight) {
            throw new LuaException("Resolution too large (maximum " + maxWidth + "x" + maxHeight + ")");
        }

        long newSize = (long) newWidth * newHeight * 4L;
        // VRAM is reallocated before any field changes, so if it throws, the width, height and
        // screen stay as they were.
        vram.reallocEx(this, newSize);
        this.width = newWidth;
        this.height = newHeight;
        // Old pixels are discarded and nothing is synced here, so viewers see the new black buffer
        // only at the next sync.
        this.screen = new int[newWidth][newHeight];
        initializeScreenToBlack();
    }

    /**
     * Initialize the screen buffer to a black background.
     */
    private void initializeScreenToBlack() {
        int blackColor = 0xFF000000; // Opaque black
        for (int x = 0; x < this.width; x++) {
            for (int y = 0; y < this.height; y++) {
                this.screen[x][y] = blackColor;
            }
        }
    }

    /**
     * Binds the GPUImpl drawing calls to this peripheral as their context and adds a setSize that
     * takes the raw argument array and applies the same checks through setResolution.
     */
    private class VirtualGPUImpl extends GPUImpl {

        private VirtualGPUPeripheral gpu;

        public VirtualGPUImpl(VirtualGPUPeripheral ctx) {
            super(ctx);
            gpu = ctx;
        }

        @LuaMethod
        public void setSize(Object[] args) throws LuaException {
            int width = ParamCheck.getInt(args, 0);
            int height = ParamCheck.getInt(args, 1);
            gpu.setResolution(width, height);
        }

    }
}
