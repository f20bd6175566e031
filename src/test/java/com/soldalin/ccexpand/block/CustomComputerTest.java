/*
 * Exercises the custom computer block in the shared booted world. It covers who can open the block
 * and how its GPU image reaches the client by sync, by request and in chunks. It also covers how
 * screen input becomes BGPU_ events on the server computer, and how the custom GUI texture is
 * saved, loaded and sent to clients. Each test takes a fresh position but shares the one client
 * and player, so closeScreen resets the open screen and sneaking afterwards. events() drains the
 * queue, so each assertion on it sees only events queued since the previous drain.
 */
package com.soldalin.ccexpand.block;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.soldalin.ccexpand.TestWorld;
import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;
import com.soldalin.ccexpand.blockentity.ModBlockEntities;
import com.soldalin.ccexpand.client.screen.CustomComputerScreen;
import com.soldalin.ccexpand.container.CustomComputerMenu;
import com.soldalin.ccexpand.network.ChunkedImageDataPacket;
import com.soldalin.ccexpand.network.ComputerEventPacket;
import com.soldalin.ccexpand.network.ImageDataSyncPacket;
import com.soldalin.ccexpand.network.ModNetworking;

import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CustomComputerTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    @AfterEach
    void closeScreen() {
        MC.m_91152_(null);
        TestWorld.PLAYER.setSneaking(false);
    }

    private static InteractionResult use(Level level, BlockPos pos, Player player) {
        BlockState state = level.m_8055_(pos);
        // Aims at the middle of the block's north face, the side where freshPos() leaves the
        // player, and calls the block's m_6227_ directly.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_()),
                Direction.NORTH, pos, false);
        return state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
    }

    private static List<List<Object>> events(ServerComputer computer) {
        List<List<Object>> out = new ArrayList<>();
        // Polls until the queue returns null, and wraps each event in a list so it compares equal
        // to List.of(...).
        for (Object[] e; (e = computer.pollEvent()) != null; ) {
            out.add(Arrays.asList(e));
        }
        return out;
    }

    private static CustomComputerBlockEntity clientEntity(BlockPos pos) {
        return (CustomComputerBlockEntity) MC.f_91073_.m_7702_(pos);
    }

    private static CustomComputerBlockEntity open(BlockPos pos) {
        CustomComputerBlockEntity computer = TestWorld.place(pos, ModBlocks.CUSTOM_COMPUTER.get());
        useAndSeeScreen(pos);
        return computer;
    }

    private static void useAndSeeScreen(BlockPos pos) {
        assertEquals(InteractionResult.CONSUME, use(TestWorld.level(), pos, TestWorld.PLAYER));
        assertInstanceOf(CustomComputerScreen.class, MC.f_91080_);
    }

    private static boolean isPng(byte[] data) {
        // A PNG file starts with one byte followed by the letters PNG; only those three letters
        // and a minimum length are checked.
        return data != null && data.length > 8 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    private static ResourceLocation screenTexture() throws Exception {
        // The texture location is a private field of CustomComputerScreen, so it is read by
        // reflection from the screen that is currently open.
        var field = CustomComputerScreen.class.getDeclaredField("dynamicTextureLocation");
        field.setAccessible(true);
        return (ResourceLocation) field.get(MC.f_91080_);
    }

    private static List<Integer> textureSize(ResourceLocation location) {
        NativeImage image = ((DynamicTexture) MC.m_91097_().getTexture(location)).m_117991_();
        return List.of(image.m_84982_(), image.m_85084_());
    }

    @Test
    void useOpensScreenWithGpuOnlyForUsableServerPlayer() {
        BlockPos pos = TestWorld.freshPos();
        CustomComputerBlockEntity computer = TestWorld.place(pos, ModBlocks.CUSTOM_COMPUTER.get());

        // The use through MC.f_91073_ reports SUCCESS but, as the null checks below show, starts
        // no server computer.
        assertEquals(InteractionResult.SUCCESS, use(MC.f_91073_, pos, MC.f_91074_));
        TestWorld.PLAYER.setPos(pos.m_123341_() + 50, pos.m_123342_(), pos.m_123343_());
        // From fifty blocks away the server side passes: no computer is created on either side and
        // no screen opens.
        assertEquals(InteractionResult.PASS, use(TestWorld.level(), pos, TestWorld.PLAYER));
        assertNull(computer.getServerComputer());
        assertNull(clientEntity(pos).getServerComputer());
        assertNull(MC.f_91080_);

        TestWorld.PLAYER.setPos(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 1.5);
        useAndSeeScreen(pos);
        ServerComputer server = computer.getServerComputer();
        assertTrue(server.isOn());
        assertEquals("cce_gpu", server.getPeripheral(ComputerSide.FRONT).getType());
        // Opening the screen puts the GPU peripheral on FRONT and queues a BGPU_ui_open event.
        assertTrue(events(server).contains(List.of("BGPU_ui_open")));
        assertSame(computer, ((CustomComputerMenu) TestWorld.PLAYER.f_36096_).getBlockEntity());
        assertSame(clientEntity(pos), ((CustomComputerMenu) MC.f_91074_.f_36096_).getBlockEntity());
        assertTrue(isPng(clientEntity(pos).getImageData()));

        MC.m_91152_(null);
        // Sneaking reuses the same server computer and opens a plain computer menu with its ID
        // instead of the custom screen.
        TestWorld.PLAYER.setSneaking(true);
        assertEquals(InteractionResult.CONSUME, use(TestWorld.level(), pos, TestWorld.PLAYER));
        assertSame(server, computer.getServerComputer());
        var menu = assertInstanceOf(ComputerMenuWithoutInventory.class, TestWorld.PLAYER.f_36096_);
        assertEquals(server.getID(), menu.getComputerID());
        assertFalse(MC.f_91080_ instanceof CustomComputerScreen);

        // Drains earlier events so the final assertion sees only what the two packets below
        // produce.
        events(server);
        TestWorld.PLAYER.setPos(pos.m_123341_() + 50, pos.m_123342_(), pos.m_123343_());
        ModNetworking.sendToServer(new ComputerEventPacket(pos, "BGPU_key", 65, false));
        ModNetworking.sendToServer(new ComputerEventPacket(pos, "BGPU_ui_close"));
        // From fifty blocks away the key event is dropped, while the close event still arrives.
        assertEquals(List.of(List.of("BGPU_ui_close")), events(server));
    }

    @Test
    void syncSendsImageToSubscribersAndScreenMakesTexture() throws Exception {
        BlockPos pos = TestWorld.freshPos();
        CustomComputerBlockEntity computer = open(pos);
        ServerComputer server = computer.createServerComputer();
        CustomComputerBlockEntity client = clientEntity(pos);

        MC.f_91080_.m_88315_(new GuiGraphics(), 0, 0, 0);
        ResourceLocation first = screenTexture();
        // Before any setSize call the screen's texture is 256 by 256.
        assertEquals(List.of(256, 256), textureSize(first));

        server.callPeripheral(ComputerSide.FRONT, "setSize", 64.0, 32.0);
        // Clearing the client copy first shows that the sync call itself delivers the new image,
        // which decodes as a 64 by 32 PNG.
        client.setImageDataClient(null);
        server.callPeripheral(ComputerSide.FRONT, "sync");
        NativeImage sent = NativeImage.m_85058_(new ByteArrayInputStream(client.getImageData()));
        assertEquals(List.of(64, 32), List.of(sent.m_84982_(), sent.m_85084_()));
        byte[] synced = client.getImageData();
        client.setImageDataClient(null);
        // A request packet must bring back exactly the bytes the sync sent.
        ModNetworking.sendToServer(ImageDataSyncPacket.request(pos));
        assertArrayEquals(synced, client.getImageData());
        MC.f_91080_.m_88315_(new GuiGraphics(), 0, 0, 0);
        assertEquals(List.of(64, 32), textureSize(screenTexture()));
        // Rendering after the size change replaces the texture, and the old location no longer
        // resolves.
        assertNull(MC.m_91097_().getTexture(first));

        MC.m_91152_(null);
        // Closing the screen queues BGPU_ui_close and clears the client image. A later sync
        // delivers nothing, so this client no longer receives updates.
        assertTrue(events(server).contains(List.of("BGPU_ui_close")));
        assertNull(client.getImageData());
        server.callPeripheral(ComputerSide.FRONT, "sync");
        assertNull(client.getImageData());

        // 3 * 512 * 1024 + 7 = 1572871 bytes. The pattern i * 31 + i / 1000 varies along the
        // array, so chunks joined in the wrong order or with a gap would fail the array
        // comparison.
        byte[] big = new byte[3 * 512 * 1024 + 7];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 31 + i / 1000);
        }
        ChunkedImageDataPacket.sendChunked(pos, big, TestWorld.PLAYER);
        assertArrayEquals(big, client.getImageData());
        // Once the server holds the large image, a request must also return it whole.
        computer.setImageData(big);
        client.setImageDataClient(null);
        ModNetworking.sendToServer(ImageDataSyncPacket.request(pos));
        assertArrayEquals(big, client.getImageData());
    }

    @Test
    void screenInputReachesComputerAsBgpuEvents() {
        Window window = MC.m_91268_();
        // The clipboard and key 341 belong to the client shared with other tests, so both are
        // restored in finally.
        String clipboard = MC.f_91068_.m_90876_();
        BlockPos pos = TestWorld.freshPos();
        ServerComputer server = open(pos).createServerComputer();
        var screen = MC.f_91080_;
        try {
            double gs = window.m_85449_();
            int w = window.getGuiScaledWidth();
            int h = window.getGuiScaledHeight();
            // Recomputes where the image starts in GUI units. s is 2 / gs when w * gs and h * gs
            // both reach 560, and 1 / gs otherwise. For example, gs = 2, w = 427 and h = 240 give
            // h * gs = 480, so s = 0.5 and ox = (427 - 140) / 2 + 6 = 149.
            double s = (560 <= w * gs && 560 <= h * gs ? 2.0 : 1.0) / gs;
            int ox = (w - (int) Math.round(280 * s)) / 2 + (int) Math.round(12 * s);
            int oy = (h - (int) Math.round(280 * s)) / 2 + (int) Math.round(12 * s);
            // Adds half a pixel to offsets 4 and 2 so the pointer falls inside a pixel rather than
            // on an edge. The events report this position as 5, 3.
            double mx = ox + 4.5 * s;
            double my = oy + 2.5 * s;
            events(server);

            // Two renders at the same pointer position must yield only one BGPU_mouse_move, as the
            // expected list shows.
            screen.m_88315_(new GuiGraphics(), ox, oy, 0);
            screen.m_88315_(new GuiGraphics(), ox, oy, 0);
            // The first press of 65 is reported with false and the second with true.
            screen.m_7933_(65, 0, 0);
            screen.m_7933_(65, 0, 0);
            screen.m_7920_(65, 0, 0);
            screen.m_5534_('z', 0);
            // Holding key 341 while pressing 86 with modifier 2 must send the clipboard text as
            // BGPU_paste rather than as a key event.
            window.setKeyDown(341, true);
            MC.f_91068_.setClipboard("pasted");
            screen.m_7933_(86, 0, 2);
            window.setKeyDown(341, false);
            screen.m_6375_(mx, my, 0);
            screen.m_7979_(mx, my, 1, 1, 1);
            screen.m_6348_(mx, my, 2);
            screen.m_6050_(mx, my, 1.0);
            screen.m_6050_(mx, my, -1.0);
            // A click above and left of the image origin must produce no event.
            screen.m_6375_(ox - 1, oy - 1, 0);

            // Mouse buttons 0, 1 and 2 arrive as 1, 2 and 3, each at position 5, 3.
            assertEquals(List.of(
                    List.of("BGPU_mouse_move", 1, 1),
                    List.of("BGPU_key", 65, false),
                    List.of("BGPU_key", 65, true),
                    List.of("BGPU_key_up", 65),
                    List.of("BGPU_char", "z"),
                    List.of("BGPU_paste", "pasted"),
                    List.of("BGPU_mouse_click", 1, 5, 3),
                    List.of("BGPU_mouse_drag", 2, 5, 3),
                    List.of("BGPU_mouse_up", 3, 5, 3),
                    List.of("BGPU_mouse_scroll", 1, 5, 3),
                    List.of("BGPU_mouse_scroll", -1, 5, 3)), events(server));
            // A packet whose argument count is 2 or -1, followed by a single byte, must fail to
            // decode.
            for (int count : new int[] {2, -1}) {
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                buf.m_130064_(pos);
                buf.m_130070_("BGPU_key");
                buf.writeInt(count);
                buf.writeByte(3);
                assertThrows(IllegalArgumentException.class, () -> ComputerEventPacket.decode(buf));
            }
        } finally {
            window.setKeyDown(341, false);
            MC.f_91068_.setClipboard(clipboard);
        }
    }

    @Test
    void customGuiTextureIsSavedLoadedAndSentToClient() {
        BlockPos pos = TestWorld.freshPos();
        CustomComputerBlockEntity computer = TestWorld.place(pos, ModBlocks.CUSTOM_COMPUTER.get());
        String texture = "ccexpand_peripherals:textures/gui/other.png";
        // Sets the texture on the server entity only; the client entity does not see it until the
        // block update below.
        computer.setCustomGuiTexture(texture);

        CustomComputerBlockEntity loaded = ModBlockEntities.CUSTOM_COMPUTER.get().m_155264_(pos, computer.m_58900_());
        // A round trip through save and load keeps the texture, while loading an empty tag keeps
        // the default of a new entity.
        loaded.m_142466_(computer.saveWithoutMetadata());
        assertEquals(texture, loaded.getCustomGuiTexture());
        CustomComputerBlockEntity blank = ModBlockEntities.CUSTOM_COMPUTER.get().m_155264_(pos, computer.m_58900_());
        String defaultTexture = blank.getCustomGuiTexture();
        blank.m_142466_(new CompoundTag());
        assertEquals(defaultTexture, blank.getCustomGuiTexture());

        CustomComputerBlockEntity fromUpdate = ModBlockEntities.CUSTOM_COMPUTER.get().m_155264_(pos, computer.m_58900_());
        fromUpdate.m_142339_(MC.f_91073_);
        fromUpdate.handleUpdateTag(computer.m_5995_());
        assertEquals(texture, fromUpdate.getCustomGuiTexture());

        assertNotEquals(texture, clientEntity(pos).getCustomGuiTexture());
        // The block update with flag 3 is what carries the texture to the client entity.
        TestWorld.level().m_7260_(pos, computer.m_58900_(), computer.m_58900_(), 3);
        assertEquals(texture, clientEntity(pos).getCustomGuiTexture());
    }
}
