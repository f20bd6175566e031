/*
 * Tests the custom pocket computer item in the test world. Using it starts a computer with a GPU,
 * speaker and modem on front, bottom and top and opens the custom screen, while sneaking opens the
 * standard computer menu instead. GPU images reach the client through PocketImageDataPacket,
 * either pushed on sync or requested, land in PocketImageCache by instance id, and are uploaded to
 * dynamic textures by the screen and by the held-item overlay. Screen input and event packets
 * queue BGPU_* events on the server computer, client END ticks subscribe the held instance and
 * drop the old one, and client registration adds colour and model properties.
 */
package com.soldalin.ccexpand.item;

import static com.soldalin.ccexpand.TestWorld.PLAYER;
import static com.soldalin.ccexpand.TestWorld.client;
import static com.soldalin.ccexpand.TestWorld.level;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.soldalin.ccexpand.client.PocketImageCache;
import com.soldalin.ccexpand.client.screen.CustomPocketComputerScreen;
import com.soldalin.ccexpand.network.ModNetworking;
import com.soldalin.ccexpand.network.PocketComputerEventPacket;
import com.soldalin.ccexpand.network.PocketImageDataPacket;

import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.core.util.Colour;
import dan200.computercraft.shared.computer.core.ComputerState;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import dan200.computercraft.shared.pocket.core.PocketBrain;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CustomPocketComputerTest {
    /**
     * Pixels come back in NativeImage's ABGR order, so the red fill 0xFF0000 reads as 0xFF0000FF
     * and blue 0x0000FF as 0xFFFF0000.
     */
    private static final int RED = 0xFF0000FF, BLUE = 0xFFFF0000;

    private static Item item() {
        return ModItems.CUSTOM_POCKET_COMPUTER.get();
    }

    private static ItemStack put(Player p, int slot, ItemStack stack) {
        // A slot of -1 is replaced by the index held in f_35977_; other values are used as given.
        p.m_150109_().m_6836_(slot == -1 ? p.m_150109_().f_35977_ : slot, stack);
        return stack;
    }

    private static ItemStack used() {
        ItemStack stack = put(PLAYER, -1, new ItemStack(item()));
        item().m_7203_(level(), PLAYER, InteractionHand.MAIN_HAND);
        return stack;
    }

    private static ItemStack ticked(int slot) {
        ItemStack stack = put(PLAYER, slot, new ItemStack(item()));
        // Puts a fresh stack in the given slot and runs m_6883_ on it once, which gives the stack
        // an instance and a computer without opening any screen.
        item().m_6883_(stack, level(), PLAYER, slot, false);
        return stack;
    }

    private static UUID id(ItemStack stack) {
        return PocketComputerItem.getInstanceID(stack);
    }

    private static ServerComputer computer(ItemStack stack) {
        return PocketBrain.get(id(stack)).computer();
    }

    /**
     * Peripheral types in FRONT, BOTTOM, TOP order, with null for an empty side.
     */
    private static String[] types(ServerComputer c) {
        return Stream.of(ComputerSide.FRONT, ComputerSide.BOTTOM, ComputerSide.TOP)
                .map(s -> c.getPeripheral(s) == null ? null : c.getPeripheral(s).getType()).toArray(String[]::new);
    }

    private static void draw(ItemStack stack, int rgb, boolean sync) throws Exception {
        // Fills the GPU with an RGB colour passed as a double; only with sync is the image pushed
        // to subscribed clients.
        computer(stack).callPeripheral(ComputerSide.FRONT, "fill", (double) rgb);
        if (sync) computer(stack).callPeripheral(ComputerSide.FRONT, "sync");
    }

    private static int pixel(byte[] png) throws Exception {
        return NativeImage.m_85058_(new ByteArrayInputStream(png)).m_84985_(0, 0);
    }

    /**
     * Looks up the n-th dynamic texture made for an instance; 0 means no such texture, which tests
     * use to see that an older one was released.
     */
    private static int texturePixel(String prefix, UUID id, int n) {
        DynamicTexture t = (DynamicTexture) client().m_91097_()
                .getTexture(new ResourceLocation("minecraft", "dynamic/" + prefix + id + "_" + n));
        return t == null ? 0 : t.m_117991_().m_84985_(0, 0);
    }

    /**
     * Places the stack in the client player's slot chosen by -1 and posts one client tick of the
     * given phase.
     */
    private static void clientTick(TickEvent.Phase phase, ItemStack localHand) {
        put(client().f_91074_, -1, localHand);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
    }

    @AfterEach
    void cleanUp() {
        // Resets the screen, sneaking, both players' menus and every slot the tests fill (-1, 34
        // and 35) on both players, so tests stay independent.
        client().m_91152_(null);
        PLAYER.setSneaking(false);
        PLAYER.f_36096_ = null;
        client().f_91074_.f_36096_ = null;
        for (Player p : new Player[] {PLAYER, client().f_91074_}) {
            for (int slot : new int[] {-1, 34, 35}) put(p, slot, ItemStack.f_41583_);
        }
    }

    @Test
    void useOpensScreenWithPeripheralsAndTickAttachesThem() {
        ItemStack stack = used();
        ServerComputer c = computer(stack);
        assertTrue(c.isOn());
        assertArrayEquals(new String[] {"cce_gpu", "speaker", "modem"}, types(c));
        assertInstanceOf(CustomPocketComputerScreen.class, client().f_91080_);
        assertNotNull(PocketImageCache.get(id(stack)));
        // Opening the screen queues exactly one event, BGPU_ui_open.
        assertArrayEquals(new Object[] {"BGPU_ui_open"}, c.pollEvent());
        assertNull(c.pollEvent());

        // A stack that is only ticked, never used, gets the same three peripherals.
        assertArrayEquals(new String[] {"cce_gpu", "speaker", "modem"}, types(computer(ticked(34))));
    }

    @Test
    void sneakingUseFallsBackToCcMenu() {
        PLAYER.setSneaking(true);
        ItemStack stack = used();
        assertInstanceOf(ComputerMenuWithoutInventory.class, PLAYER.f_36096_);
        assertFalse(client().f_91080_ instanceof CustomPocketComputerScreen);
        assertTrue(computer(stack).isOn());
        // The standard menu path starts the computer but attaches no GPU on its front.
        assertNull(computer(stack).getPeripheral(ComputerSide.FRONT));
    }

    @Test
    void syncPushesImageAndScreenRendersResponses() throws Exception {
        ItemStack stack = used();
        UUID id = id(stack);
        draw(stack, 0xFF0000, true);
        assertEquals(RED, pixel(PocketImageCache.get(id)));
        // Drawing without sync leaves the cache on red until an explicit request brings the blue
        // image.
        draw(stack, 0x0000FF, false);
        ModNetworking.sendToServer(PocketImageDataPacket.request(id));
        assertEquals(BLUE, pixel(PocketImageCache.get(id)));

        Screen screen = client().f_91080_;
        screen.m_88315_(new GuiGraphics(), 0, 0, 0f);
        assertEquals(BLUE, texturePixel("custom_pocket_dynamic_", id, 1));
        // The response carries raw bytes rather than a PNG; the cache keeps them unchanged, and
        // the next render releases texture 1 and creates texture 2, whose first pixel reads
        // 0xFF302010.
        byte[] raw = {0, 0, 0, 1, 0, 0, 0, 1, (byte) 0xFF, 0x10, 0x20, 0x30};
        ModNetworking.sendToPlayer(PocketImageDataPacket.response(id, raw), PLAYER);
        assertArrayEquals(raw, PocketImageCache.get(id));
        screen.m_88315_(new GuiGraphics(), 0, 0, 0f);
        assertEquals(0, texturePixel("custom_pocket_dynamic_", id, 1));
        assertEquals(0xFF302010, texturePixel("custom_pocket_dynamic_", id, 2));
    }

    @Test
    void instanceWithoutBrainGetsNoImageAndDropsEvents() {
        // other is a second live computer that must not receive the event sent for the unknown
        // instance.
        ServerComputer other = computer(ticked(35));
        ItemStack stack = put(PLAYER, 34, new ItemStack(item()));
        UUID id = UUID.randomUUID();
        // The stack claims a random instance id that has no brain on the server.
        stack.m_41784_().m_128359_("InstanceId", id.toString());
        ModNetworking.sendToServer(PocketImageDataPacket.request(id));
        assertNull(PocketImageCache.get(id));
        assertDoesNotThrow(() -> ModNetworking.sendToServer(new PocketComputerEventPacket(id, "BGPU_key", 65, false)));
        assertNull(PocketBrain.get(id));
        assertNull(other.pollEvent());
    }

    @Test
    void screenInputQueuesEventsOnItsComputer() {
        double scale = client().m_91268_().m_85449_();
        client().m_91268_().setGuiScale(2.0);
        try {
            ServerComputer c = computer(used());
            // Drains BGPU_ui_open and any other startup events so only the input events below are
            // checked.
            while (c.pollEvent() != null) { }
            Screen s = client().f_91080_;
            s.m_88315_(new GuiGraphics(), 0, 0, 0f);
            s.m_7933_(65, 0, 0);
            // The second press of the same key reports the repeat flag as true.
            s.m_7933_(65, 0, 0);
            s.m_7920_(65, 0, 0);
            s.m_5534_('a', 0);
            // The click at GUI position (154,66) with scale 2.0 arrives as BGPU_mouse_click 1, 11,
            // 21: button 0 is reported as 1.
            s.m_6375_(154, 66, 0);
            // Key 256 closes the screen, which queues BGPU_ui_close and leaves the client with no
            // screen.
            s.m_7933_(256, 0, 0);
            assertArrayEquals(new Object[] {"BGPU_key", 65, false}, c.pollEvent());
            assertArrayEquals(new Object[] {"BGPU_key", 65, true}, c.pollEvent());
            assertArrayEquals(new Object[] {"BGPU_key_up", 65}, c.pollEvent());
            assertArrayEquals(new Object[] {"BGPU_char", "a"}, c.pollEvent());
            assertArrayEquals(new Object[] {"BGPU_mouse_click", 1, 11, 21}, c.pollEvent());
            assertArrayEquals(new Object[] {"BGPU_ui_close"}, c.pollEvent());
            assertNull(client().f_91080_);
        } finally {
            client().m_91268_().setGuiScale(scale);
        }
    }

    @Test
    void eventDecodeRejectsBadArgumentCount() {
        // Counts of 6 and -1 are both rejected with IllegalArgumentException although five bytes
        // follow, so the range check causes the failure rather than a short buffer.
        for (int count : new int[] {6, -1}) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130077_(UUID.randomUUID());
            buf.m_130070_("BGPU_key");
            buf.writeInt(count);
            for (int i = 0; i < 5; i++) buf.writeByte(0);
            assertThrows(IllegalArgumentException.class, () -> PocketComputerEventPacket.decode(buf));
        }
    }

    @Test
    void holdingSubscribesHeldInstanceAndSwitchUnsubscribesOld() throws Exception {
        ItemStack a = ticked(34), b = ticked(35);
        clientTick(TickEvent.Phase.END, ItemStack.f_41583_);
        // Only END ticks subscribe: a START tick while holding a leaves the cache empty for it.
        clientTick(TickEvent.Phase.START, a.m_41777_());
        assertNull(PocketImageCache.get(id(a)));
        clientTick(TickEvent.Phase.END, a.m_41777_());
        assertNotNull(PocketImageCache.get(id(a)));
        draw(a, 0xFF0000, true);
        assertEquals(RED, pixel(PocketImageCache.get(id(a))));

        // Switching to b subscribes b and drops a, so a's next sync no longer reaches the cache,
        // which stays red.
        clientTick(TickEvent.Phase.END, b.m_41777_());
        assertNotNull(PocketImageCache.get(id(b)));
        draw(a, 0x0000FF, true);
        assertEquals(RED, pixel(PocketImageCache.get(id(a))));

        clientTick(TickEvent.Phase.END, a.m_41777_());
        var world = client().f_91073_;
        // A tick with no client level must not fail.
        client().f_91073_ = null;
        clientTick(TickEvent.Phase.END, a.m_41777_());
        client().f_91073_ = world;
        // After the server-side onHoldStop, another END tick while holding a must leave it
        // subscribed, so the red sync reaches the cache again.
        CustomPocketComputerItem.onHoldStop(PLAYER, id(a));
        clientTick(TickEvent.Phase.END, a.m_41777_());
        draw(a, 0xFF0000, true);
        assertEquals(RED, pixel(PocketImageCache.get(id(a))));
        clientTick(TickEvent.Phase.END, ItemStack.f_41583_);
    }

    @Test
    void heldOverlayReplacesHandRenderForThisItemOnly() throws Exception {
        ItemStack stack = ticked(34);
        draw(stack, 0xFF0000, false);
        ModNetworking.sendToServer(PocketImageDataPacket.request(id(stack)));
        // For this item the hand render event is cancelled and the held overlay texture shows the
        // requested image; for another item such as the GPU it is not.
        assertTrue(MinecraftForge.EVENT_BUS.post(handEvent(stack)));
        assertEquals(RED, texturePixel("custom_pocket_held_", id(stack), 1));
        assertFalse(MinecraftForge.EVENT_BUS.post(handEvent(new ItemStack(ModItems.GPU.get()))));
    }

    private static RenderHandEvent handEvent(ItemStack stack) {
        return new RenderHandEvent(InteractionHand.MAIN_HAND, new PoseStack(), type -> new VertexConsumer() { },
                0xF000F0, 0f, 0f, 0f, stack);
    }

    @Test
    void clientEventsRegisterColourAndModelProperties() {
        ItemStack plain = new ItemStack(item()), dyed = new ItemStack(item());
        dyed.m_41784_().m_128405_("Color", 0x123456);
        ItemColor colour = ModLoader.colors().getColor(item());
        // Tint layer 0 is white, layer 1 is the stored Color or -1 when undyed, and layer 2 is
        // black.
        assertEquals(0xFFFFFF, colour.m_92671_(plain, 0));
        assertEquals(0x123456, colour.m_92671_(dyed, 1));
        assertEquals(-1, colour.m_92671_(plain, 1));
        assertEquals(Colour.BLACK.getHex(), colour.m_92671_(plain, 2));

        ClampedItemPropertyFunction state = ItemProperties.get(item(), new ResourceLocation("computercraft", "state"));
        ClampedItemPropertyFunction coloured = ItemProperties.get(item(), new ResourceLocation("computercraft", "coloured"));
        assertEquals(1f, coloured.call(dyed, null, null, 0));
        assertEquals(0f, coloured.call(plain, null, null, 0));
        // An unused stack reports the OFF state; after turnOn a ticked stack reports ON.
        assertEquals(ComputerState.OFF.ordinal(), state.call(plain, null, null, 0));
        ItemStack on = ticked(34);
        computer(on).turnOn();
        assertEquals(ComputerState.ON.ordinal(), state.call(on, null, null, 0));
    }
}
