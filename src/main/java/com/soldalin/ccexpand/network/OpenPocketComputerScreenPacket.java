/*
 * Tells a client to show the pocket computer screen for one computer instance: the server sends
 * only the instance id, and the client's handler builds a CustomPocketComputerScreen for that id
 * and hands it to the Minecraft client.
 */
package com.soldalin.ccexpand.network;

import com.soldalin.ccexpand.client.screen.CustomPocketComputerScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class OpenPocketComputerScreenPacket {
    private final UUID instanceId;

    public OpenPocketComputerScreenPacket(UUID instanceId) {
        this.instanceId = instanceId;
    }

    public static void encode(OpenPocketComputerScreenPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.instanceId);
    }

    public static OpenPocketComputerScreenPacket decode(FriendlyByteBuf buf) {
        return new OpenPocketComputerScreenPacket(buf.m_130259_());
    }

    public static void handle(OpenPocketComputerScreenPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Building the screen inside enqueueWork ties it to the client's main-thread work.
        ctx.get().enqueueWork(() -> {
            Minecraft.m_91087_().m_91152_(new CustomPocketComputerScreen(packet.instanceId));
        });
        ctx.get().setPacketHandled(true);
    }
}
