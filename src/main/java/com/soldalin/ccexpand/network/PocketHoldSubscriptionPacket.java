/*
 * Lets a client tell the server it has started or stopped holding a pocket computer instance: the
 * packet holds the instance id and a subscribe flag, and the server handler calls onHoldStart for
 * true and onHoldStop for false.
 */
package com.soldalin.ccexpand.network;

import com.soldalin.ccexpand.item.CustomPocketComputerItem;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PocketHoldSubscriptionPacket {
    private final UUID instanceId;
    private final boolean subscribe;

    public PocketHoldSubscriptionPacket(UUID instanceId, boolean subscribe) {
        this.instanceId = instanceId;
        this.subscribe = subscribe;
    }

    public static void encode(PocketHoldSubscriptionPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.instanceId);
        buf.writeBoolean(packet.subscribe);
    }

    public static PocketHoldSubscriptionPacket decode(FriendlyByteBuf buf) {
        return new PocketHoldSubscriptionPacket(buf.m_130259_(), buf.readBoolean());
    }

    public static void handle(PocketHoldSubscriptionPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A null sender means the packet did not arrive from a player connection, so there is
            // no player to start or stop holding for and it is dropped.
            if (player == null) return;
            if (packet.subscribe) {
                CustomPocketComputerItem.onHoldStart(player, packet.instanceId);
            } else {
                CustomPocketComputerItem.onHoldStop(player, packet.instanceId);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
