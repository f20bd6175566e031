/*
 * Keeps the server told which custom pocket computer instance the local player holds, checking
 * once per client tick. The main hand is checked before the off hand, and the resulting ID is
 * compared with the one last subscribed. On a change, an unsubscribe packet goes out for the old
 * ID, then a subscribe packet and an image request for the new one. The remembered ID is cleared
 * whenever there is no world or player.
 */
package com.soldalin.ccexpand.client;

import com.soldalin.ccexpand.item.CustomPocketComputerItem;
import com.soldalin.ccexpand.network.ModNetworking;
import com.soldalin.ccexpand.network.PocketHoldSubscriptionPacket;
import com.soldalin.ccexpand.network.PocketImageDataPacket;

import dan200.computercraft.shared.pocket.items.PocketComputerItem;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "ccexpand_peripherals", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class PocketHeldSubscriptionClient {

    /**
     * The instance currently subscribed on the server, or null when none is.
     */
    @Nullable
    private static UUID currentHeldInstance = null;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the end phase runs, so the check happens once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Out of a world the server holds no subscription, so the next world subscribes afresh.
            currentHeldInstance = null;
            return;
        }

        UUID heldInstance = getHeldInstance(mc.f_91074_.m_21205_(), mc.f_91074_.m_21206_());
        // Nothing held before or now means no packets.
        if (currentHeldInstance == null && heldInstance == null) {
            return;
        }
        // Still holding the same instance sends nothing, so packets go out only when the held
        // instance changes.
        if (currentHeldInstance != null && currentHeldInstance.equals(heldInstance)) {
            return;
        }

        // Disable previous subscription when the instance is no longer held.
        if (currentHeldInstance != null) {
            ModNetworking.sendToServer(new PocketHoldSubscriptionPacket(currentHeldInstance, false));
        }

        // Switching from A to B sends A off, then B on and an image request; putting A away sends
        // only A off.
        currentHeldInstance = heldInstance;

        // Enable new subscription if there is a current held instance.
        if (currentHeldInstance != null) {
            ModNetworking.sendToServer(new PocketHoldSubscriptionPacket(currentHeldInstance, true));
            // The image is requested right after subscribing, so the renderer can get data for the
            // new instance.
            ModNetworking.sendToServer(PocketImageDataPacket.request(currentHeldInstance));
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {

        // Rendering is handled by PocketHeldScreenOverlay.
    }

    @Nullable
    private static UUID getHeldInstance(ItemStack mainHand, ItemStack offHand) {
        // The main hand wins when both hands hold a custom pocket computer.
        UUID main = getInstance(mainHand);
        if (main != null) {
            return main;
        }
        return getInstance(offHand);
    }

    @Nullable
    private static UUID getInstance(ItemStack stack) {
        // Empty stacks and other item types give null, which counts as holding nothing.
        if (stack.m_41619_()) {
            return null;
        }
        if (!(stack.m_41720_() instanceof CustomPocketComputerItem)) {
            return null;
        }
        return PocketComputerItem.getInstanceID(stack);
    }
}
