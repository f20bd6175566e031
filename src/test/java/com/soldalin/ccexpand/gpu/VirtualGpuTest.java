/*
 * Exercises the GPU peripheral that a custom computer block exposes on its front side: reported
 * size and its limits, drawing calls as they appear in the PNG from generateFullImage,
 * unknown-method errors, and whether server ticks keep or restore that peripheral. Each test
 * places a block at a fresh position, creates its server computer and calls methods by name
 * through callPeripheral, so arguments arrive as Lua passes them, with numbers as doubles.
 */
package com.soldalin.ccexpand.gpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldalin.ccexpand.Config;
import com.soldalin.ccexpand.TestWorld;
import com.soldalin.ccexpand.block.ModBlocks;
import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class VirtualGpuTest {
    private static final ComputerSide FRONT = ComputerSide.FRONT;

    /**
     * Creates the server computer right away so tests can call it without ticking the block first.
     */
    private static CustomComputerBlockEntity place() {
        CustomComputerBlockEntity be = TestWorld.place(TestWorld.freshPos(), ModBlocks.CUSTOM_COMPUTER.get());
        be.createServerComputer();
        return be;
    }

    private static Object[] call(CustomComputerBlockEntity be, String method, Object... args) throws LuaException {
        return be.getServerComputer().callPeripheral(FRONT, method, args);
    }

    private static void assertLuaError(String part, CustomComputerBlockEntity be, String method, Object... args) {
        LuaException e = assertThrows(LuaException.class, () -> call(be, method, args));
        assertTrue(e.getMessage().contains(part), e.getMessage());
    }

    /**
     * Colours go over as the double of the unsigned 32-bit ARGB value, e.g. 0xFF112233L becomes
     * 4279312947.0, where an int literal would have been negative.
     */
    private static double argb(long color) {
        return color;
    }

    @Test
    void getSizeThenSetSize() throws Exception {
        CustomComputerBlockEntity be = place();
        assertEquals("cce_gpu", be.getServerComputer().getPeripheral(FRONT).getType());
        assertArrayEquals(new Object[] { 256, 256 }, call(be, "getSize"));
        assertArrayEquals(new Object[0], call(be, "setSize", 320.0, 200.0));
        assertArrayEquals(new Object[] { 320, 200 }, call(be, "getSize"));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(be.getVirtualGPU().generateFullImage()));
        assertEquals(320, img.getWidth());
        assertEquals(200, img.getHeight());
        // After a resize the canvas reads opaque black up to its last pixel (319,199).
        assertEquals(0xFF000000, img.getRGB(319, 199));
    }

    @Test
    void badSizesAreRejectedAndSizeStays() throws Exception {
        // With 1 MiB of VRAM and a 1024 maximum width, 1024x256 fits at 4 bytes a pixel (exactly
        // 1048576 bytes) while 1024x257 does not; 15 is below the minimum on either axis and a
        // height of 513 is also too large.
        Config.SERVER.gpuVRAMSize.set(1024 * 1024);
        Config.SERVER.gpuMaxWidth.set(1024);
        ModLoader.reloadConfig(ModConfig.Type.SERVER);
        try {
            CustomComputerBlockEntity be = place();
            assertLuaError("too small", be, "setSize", 15.0, 100.0);
            assertLuaError("too small", be, "setSize", 100.0, 15.0);
            assertLuaError("too large", be, "setSize", 1025.0, 100.0);
            assertLuaError("too large", be, "setSize", 100.0, 513.0);
            assertLuaError("VRAM", be, "setSize", 1024.0, 257.0);
            assertLuaError("bad argument #2", be, "setSize", 100.0);
            // None of the rejected calls changed the size, which is still the 256x256 default.
            assertArrayEquals(new Object[] { 256, 256 }, call(be, "getSize"));
            call(be, "setSize", 1024.0, 256.0);
            assertArrayEquals(new Object[] { 1024, 256 }, call(be, "getSize"));
        } finally {
            // Puts back the values the other tests expect, as the server config is shared between
            // tests.
            Config.SERVER.gpuVRAMSize.set(16 * 1024 * 1024);
            Config.SERVER.gpuMaxWidth.set(512);
            ModLoader.reloadConfig(ModConfig.Type.SERVER);
        }
    }

    @Test
    void drawingReachesThePng() throws Exception {
        CustomComputerBlockEntity be = place();
        int bg = 0xFF112233;
        call(be, "fill", argb(0xFF112233L));
        call(be, "filledRectangle", 2.0, 3.0, 4.0, 5.0, argb(0xFFFF0000L));
        call(be, "drawText", 10.0, 100.0, "W", argb(0xFF00FF00L));
        // An alpha byte of 0 is drawn fully opaque: pixel (49,49) later reads 0xFF0000FF.
        call(be, "filledRectangle", 50.0, 50.0, 1.0, 1.0, argb(0x000000FFL));
        call(be, "filledRectangle", 2.0, 3.0, 1.0, 1.0, argb(0x800000FFL));
        assertLuaError("bad argument #1", be, "fill", "red");
        assertArrayEquals(new Object[0], call(be, "sync"));

        BufferedImage img = ImageIO.read(new ByteArrayInputStream(be.getVirtualGPU().generateFullImage()));
        // Coordinates are 1-based: the rectangle at (2,3) of size 4x5 covers image pixels x 1..4
        // and y 2..6, so (4,6) and (2,2) are red while (0,2), (1,1), (5,6) and (4,7) keep the
        // background.
        assertEquals(bg, img.getRGB(0, 0));
        assertEquals(0xFFFF0000, img.getRGB(4, 6));
        assertEquals(0xFFFF0000, img.getRGB(2, 2));
        assertEquals(bg, img.getRGB(0, 2));
        assertEquals(bg, img.getRGB(1, 1));
        assertEquals(bg, img.getRGB(5, 6));
        assertEquals(bg, img.getRGB(4, 7));
        assertEquals(0xFF0000FF, img.getRGB(49, 49));
        // Blue at alpha 0x80 over red blends to about half of each: red 255 x (1 - 128/255) gives
        // 127 and blue 255 x 128/255 gives 128, with the result opaque.
        int blended = img.getRGB(1, 2);
        assertEquals(0xFF, blended >>> 24);
        assertEquals(127, (blended >> 16) & 0xFF, 1);
        assertEquals(0, (blended >> 8) & 0xFF);
        assertEquals(128, blended & 0xFF, 1);

        // Every green pixel of the glyph drawn at 1-based (10,100) must lie in the 31x31 box
        // starting at image pixel (9,99), and there must be more than five of them.
        int green = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) == 0xFF00FF00) {
                    green++;
                    assertTrue(x >= 9 && x < 40 && y >= 99 && y < 130, "green at " + x + "," + y);
                }
            }
        }
        assertTrue(green > 5, "glyph pixels: " + green);
    }

    @Test
    void unknownMethodsFail() throws Exception {
        CustomComputerBlockEntity be = place();
        // Index getMethodNames().length is one past the last method, so the dynamic peripheral
        // must reject it.
        IDynamicPeripheral front = (IDynamicPeripheral) be.getServerComputer().getPeripheral(FRONT);
        LuaException e = assertThrows(LuaException.class,
                () -> front.callMethod(null, null, front.getMethodNames().length, new ObjectArguments()));
        assertEquals("No such method", e.getMessage());
        // Calling the GPU directly with an unknown name throws the mod's own LuaException type
        // with the same message.
        com.soldalin.ccexpand.api.LuaException inner = assertThrows(com.soldalin.ccexpand.api.LuaException.class,
                () -> be.getVirtualGPU().call(null, "drawCircle", new Object[0]));
        assertEquals("No such method", inner.getMessage());
    }

    @Test
    void tickKeepsTheSameGpuOnFront() throws Exception {
        CustomComputerBlockEntity be = place();
        ServerComputer computer = be.getServerComputer();
        IPeripheral first = computer.getPeripheral(FRONT);
        call(be, "setSize", 64.0, 32.0);
        // Two ticks keep the identical peripheral object; after it is removed, one tick attaches a
        // cce_gpu again that still reports the 64x32 size set before.
        be.serverTick();
        be.serverTick();
        assertSame(first, computer.getPeripheral(FRONT));
        computer.setPeripheral(FRONT, null);
        be.serverTick();
        assertEquals("cce_gpu", computer.getPeripheral(FRONT).getType());
        assertArrayEquals(new Object[] { 64, 32 }, call(be, "getSize"));
    }
}
