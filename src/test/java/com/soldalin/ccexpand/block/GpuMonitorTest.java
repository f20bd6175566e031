/*
 * Tests the GPU with monitor blocks on server and client. It checks how monitors take their face
 * and rotation when placed, rotated and mirrored, and how drawing calls reach each monitor's pixel
 * array and the client texture. It also checks how screen size is capped by config and VRAM, how
 * clicks on a monitor's front become monitor_touch events, and that the tooltips are translated.
 * gpuWithWall builds each setup at a fresh position. setServer changes the server config, and
 * callers restore the usual limits in finally blocks so later tests are not affected.
 */
package com.soldalin.ccexpand.block;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.soldalin.ccexpand.Config;
import com.soldalin.ccexpand.TestWorld;
import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;
import com.soldalin.ccexpand.block.entity.MonitorBlockEntity;
import com.soldalin.ccexpand.blockentity.ModBlockEntities;
import com.soldalin.ccexpand.item.ModItems;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.Capabilities;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

class GpuMonitorTest {
    static {
        // Forces the booted world into being before any test here runs.
        TestWorld.level();
    }

    /** A GPU at gpu; wall monitors (WALL, NORTH) above it and west of that; returns the computer with the GPU on BACK. */
    private static ServerComputer gpuWithWall(BlockPos gpu, int monitors) {
        TestWorld.place(gpu, ModBlocks.GPU.get());
        for (int i = 0; i < monitors; i++) {
            TestWorld.place(gpu.m_7918_(-i, 1, 0), ModBlocks.MONITOR.get());
        }
        CustomComputerBlockEntity cc = TestWorld.place(gpu.m_7918_(0, -1, 0), ModBlocks.CUSTOM_COMPUTER.get());
        ServerComputer computer = cc.createServerComputer();
        computer.setPeripheral(ComputerSide.BACK, TestWorld.level().m_7702_(gpu)
                .getCapability(Capabilities.CAPABILITY_PERIPHERAL, null).orElse(null));
        // Drains the events queued so far, so each test's polls see only the events it causes.
        while (computer.pollEvent() != null) {
        }
        return computer;
    }

    private static void setServer(int screen, int vram) {
        Config.SERVER.maxScreenSize.set(screen);
        Config.SERVER.maxVRAMSize.set(vram);
        // The new values reach Config only on a SERVER reload.
        ModLoader.reloadConfig(ModConfig.Type.SERVER);
    }

    private static int abgr(int argb) {
        // Applies the same red and blue swap as the monitor texture, so 0xFF102030 becomes
        // 0xFF302010.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    @Test
    void placingSetsFaceAndRotationWhichRotateAndMirrorTurn() {
        BlockPos pos = TestWorld.freshPos();
        // Each row holds the two directions given to the place context, then the expected FACE and
        // ROTATION.
        Object[][] cases = {
            { Direction.DOWN, Direction.NORTH, AttachFace.FLOOR, Direction.SOUTH },
            { Direction.UP, Direction.EAST, AttachFace.CEILING, Direction.WEST },
            { Direction.EAST, Direction.EAST, AttachFace.WALL, Direction.WEST },
        };
        for (int i = 0; i < cases.length; i++) {
            // Each case gets its own block, two apart along x.
            BlockPos at = pos.m_7918_(i * 2, 0, 0);
            assertEquals(InteractionResult.SUCCESS, ModItems.MONITOR.get().m_40576_(new BlockPlaceContext(
                    TestWorld.level(), TestWorld.PLAYER, at, (Direction) cases[i][0], (Direction) cases[i][1])));
            BlockState state = TestWorld.level().m_8055_(at);
            assertEquals(cases[i][2], state.m_61143_(MonitorBlock.FACE));
            assertEquals(cases[i][3], state.m_61143_(MonitorBlock.ROTATION));
        }
        // Rotating the first (FLOOR, SOUTH) state a quarter turn clockwise gives WEST. Mirroring
        // FRONT_BACK then gives EAST, LEFT_RIGHT leaves EAST unchanged, and FACE stays FLOOR
        // throughout.
        BlockState floor = TestWorld.level().m_8055_(pos).m_60717_(Rotation.CLOCKWISE_90);
        assertEquals(AttachFace.FLOOR, floor.m_61143_(MonitorBlock.FACE));
        assertEquals(Direction.WEST, floor.m_61143_(MonitorBlock.ROTATION));
        MonitorBlock block = ModBlocks.MONITOR.get();
        BlockState mirrored = block.m_6943_(floor, Mirror.FRONT_BACK);
        assertEquals(AttachFace.FLOOR, mirrored.m_61143_(MonitorBlock.FACE));
        assertEquals(Direction.EAST, mirrored.m_61143_(MonitorBlock.ROTATION));
        assertEquals(mirrored, block.m_6943_(mirrored, Mirror.LEFT_RIGHT));
    }

    @Test
    void computerDrawsOnTheWallAndTheClientRendersIt() throws Exception {
        BlockPos gpu = TestWorld.freshPos();
        ServerComputer computer = gpuWithWall(gpu, 2);
        // Two monitors side by side give a 128 by 64 screen, 64 by 64 per monitor. The monitor
        // above the GPU holds the first 64 columns.
        assertArrayEquals(new Object[] { 128, 64 }, computer.callPeripheral(ComputerSide.BACK, "getSize"));
        computer.callPeripheral(ComputerSide.BACK, "fill", (double) 0x102030);
        // The fill is stored with full alpha, as 0xFF102030. The 10 by 10 rectangle from column
        // 65, row 1 falls wholly on the second monitor at local columns and rows 0 to 9. Index 9 *
        // 64 + 9 lies inside it, and indices 10 and 10 * 64 lie outside.
        computer.callPeripheral(ComputerSide.BACK, "filledRectangle", 65.0, 1.0, 10.0, 10.0, (double) 0xFFFF0000);
        computer.callPeripheral(ComputerSide.BACK, "drawText", 1.0, 20.0, "Hi", (double) 0xFF00FF00);
        computer.callPeripheral(ComputerSide.BACK, "sync");

        MonitorBlockEntity left = (MonitorBlockEntity) TestWorld.level().m_7702_(gpu.m_7918_(0, 1, 0));
        MonitorBlockEntity right = (MonitorBlockEntity) TestWorld.level().m_7702_(gpu.m_7918_(-1, 1, 0));
        assertEquals(0xFF102030, left.screen[0]);
        assertTrue(Arrays.stream(left.screen).anyMatch(p -> p == 0xFF00FF00));
        assertEquals(0xFFFF0000, right.screen[9 * 64 + 9]);
        assertEquals(0xFF102030, right.screen[10]);
        assertEquals(0xFF102030, right.screen[10 * 64]);

        Minecraft mc = Minecraft.m_91087_();
        MonitorBlockEntity client = (MonitorBlockEntity) mc.f_91073_.m_7702_(right.m_58899_());
        // After sync, the client monitors hold the same pixel arrays as the server ones.
        assertArrayEquals(right.screen, client.screen);
        assertArrayEquals(left.screen, ((MonitorBlockEntity) mc.f_91073_.m_7702_(left.m_58899_())).screen);
        var renderer = BlockEntityRenderers.get(ModBlockEntities.MONITOR.get())
                .m_173570_(new BlockEntityRendererProvider.Context());
        // Renders once with a vertex consumer that does nothing, then reads the texture the cache
        // returns.
        renderer.m_6922_(client, 0, new PoseStack(), type -> new VertexConsumer() { }, 0, 0);
        ResourceLocation first = client.clientCache.getTexture();
        NativeImage image = ((DynamicTexture) mc.m_91097_().getTexture(first)).m_117991_();
        // Pixel (0, 0) of the second monitor is the red rectangle, which reads in the texture as
        // abgr(0xFFFF0000) = 0xFF0000FF.
        assertEquals(abgr(0xFFFF0000), image.m_84985_(0, 0));
        assertEquals(abgr(0xFF102030), image.m_84985_(10, 0));

        computer.callPeripheral(ComputerSide.BACK, "fill", (double) 0xFF0000FF);
        computer.callPeripheral(ComputerSide.BACK, "sync");
        renderer.m_6922_(client, 0, new PoseStack(), type -> new VertexConsumer() { }, 0, 0);
        // After a new fill and sync, the cache returns a new location and the first one no longer
        // resolves. The blue fill reads 0xFFFF0000 after the swap.
        ResourceLocation second = client.clientCache.getTexture();
        assertNull(mc.m_91097_().getTexture(first));
        assertEquals(abgr(0xFF0000FF), ((DynamicTexture) mc.m_91097_().getTexture(second)).m_117991_().m_84985_(0, 0));
    }

    @Test
    void screenIsCutToMaxSizeEmptyWithoutMonitorsAndBoundByVram() throws Exception {
        ServerComputer wall = gpuWithWall(TestWorld.freshPos(), 2);
        try {
            // With the screen size limit at 1, only 64 by 64 of the two-monitor wall is used.
            setServer(1, 16384 * 1024);
            assertArrayEquals(new Object[] { 64, 64 }, wall.callPeripheral(ComputerSide.BACK, "getSize"));
        } finally {
            setServer(16, 16384 * 1024);
        }
        ServerComputer alone = gpuWithWall(TestWorld.freshPos(), 0);
        // A GPU with no monitors reports a 0 by 0 screen.
        assertArrayEquals(new Object[] { 0, 0 }, alone.callPeripheral(ComputerSide.BACK, "getSize"));

        ServerComputer small;
        try {
            setServer(16, 16384);
            // This GPU is built while VRAM is limited to 16384, and the limit is raised again
            // before getSize. getSize still fails, so the limit in force when the GPU was built
            // stays with it.
            small = gpuWithWall(TestWorld.freshPos(), 2);
        } finally {
            setServer(16, 16384 * 1024);
        }
        // The error message must mention VRAM.
        LuaException e = assertThrows(LuaException.class, () -> small.callPeripheral(ComputerSide.BACK, "getSize"));
        assertTrue(e.getMessage().contains("VRAM"), e.getMessage());
    }

    @Test
    void useOnTheFrontQueuesMonitorTouchAndOtherFacesPass() throws Exception {
        BlockPos gpu = TestWorld.freshPos();
        ServerComputer computer = gpuWithWall(gpu, 2);
        computer.callPeripheral(ComputerSide.BACK, "sync");
        BlockPos right = gpu.m_7918_(-1, 1, 0);
        BlockState state = TestWorld.level().m_8055_(right);
        MonitorBlock block = ModBlocks.MONITOR.get();

        // The hit is 0.25 of a block from the monitor's west edge and 0.25 below its top. At 64
        // pixels per monitor, the 0.75 toward the east edge maps to column 64 + 48 + 1 = 113, and
        // the top offset maps to row 16 + 1 = 17.
        BlockHitResult front = new BlockHitResult(new Vec3(right.m_123341_() + 0.25, right.m_123342_() + 0.75,
                right.m_123343_()), Direction.NORTH, right, false);
        assertEquals(InteractionResult.SUCCESS, block.m_6227_(state, TestWorld.level(), right, TestWorld.PLAYER,
                InteractionHand.MAIN_HAND, front));
        // The event names back, the side the GPU was attached on in gpuWithWall.
        assertArrayEquals(new Object[] { "monitor_touch", "back", 113, 17 }, computer.pollEvent());

        BlockHitResult top = new BlockHitResult(new Vec3(right.m_123341_() + 0.25, right.m_123342_() + 1,
                right.m_123343_() + 0.5), Direction.UP, right, false);
        // A hit on the top face passes and queues nothing.
        assertEquals(InteractionResult.PASS, block.m_6227_(state, TestWorld.level(), right, TestWorld.PLAYER,
                InteractionHand.MAIN_HAND, top));
        assertNull(computer.pollEvent());
    }

    @Test
    void gpuAndMonitorTooltipsAreTranslatedLines() throws Exception {
        // Reads the language file from the source tree, so the test must run with the project root
        // as its working directory.
        JsonObject lang = JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/ccexpand_peripherals/lang/en_us.json"))).getAsJsonObject();
        for (Block block : new Block[] { ModBlocks.GPU.get(), ModBlocks.MONITOR.get() }) {
            String name = block == ModBlocks.GPU.get() ? "gpu" : "monitor";
            List<Component> tooltip = new ArrayList<>();
            block.m_5871_(new ItemStack(block), TestWorld.level(), tooltip, null);
            // Each block adds exactly one tooltip line. Its key, and the block's name key, must
            // both exist in the language file.
            assertEquals(1, tooltip.size());
            String key = ((MutableComponent) tooltip.get(0)).getKey();
            assertEquals("tooltip.ccexpand_peripherals." + name, key);
            assertTrue(lang.has(key), key);
            assertTrue(lang.has("block.ccexpand_peripherals." + name), name);
        }
    }
}
