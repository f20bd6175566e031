/*
 * Serves one pocket computer's image to a client on demand. A client sends a request packet
 * holding only the instance id, and the server looks up that instance's image for the sending
 * player and answers with a response packet. The client then stores the bytes in PocketImageCache.
 * One class covers both directions, told apart by the request flag.
 */
package com.soldalin.ccexpand.network;

import com.soldalin.ccexpand.client.PocketImageCache;
import com.soldalin.ccexpand.item.CustomPocketComputerItem;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PocketImageDataPacket {
    private final UUID instanceId;
    private final byte[] imageData;
    private final boolean request;

    public PocketImageDataPacket(UUID instanceId, byte[] imageData, boolean request) {
        this.instanceId = instanceId;
        this.imageData = imageData;
        this.request = request;
    }

    public static PocketImageDataPacket request(UUID instanceId) {
        return new PocketImageDataPacket(instanceId, null, true);
    }

    public static PocketImageDataPacket response(UUID instanceId, byte[] imageData) {
        return new PocketImageDataPacket(instanceId, imageData, false);
    }

    /**
     * Layout: instance id, request flag, then for responses only a has-data flag and the bytes
     * when present, so a request is just the id and one boolean.
     */
    public static void encode(PocketImageDataPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.instanceId);
        buf.writeBoolean(packet.request);
        if (!packet.request) {
            if (packet.imageData != null) {
                buf.writeBoolean(true);
                buf.m_130087_(packet.imageData);
            } else {
                buf.writeBoolean(false);
            }
        }
    }

    public static PocketImageDataPacket decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        boolean request = buf.readBoolean();
        byte[] data = null;
        // The short-circuit matters, because a request never wrote the has-data flag and it must
        // not be read.
        if (!request && buf.readBoolean()) {
            data = buf.m_130052_();
        }
        return new PocketImageDataPacket(id, data, request);
    }

    public static void handle(PocketImageDataPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (packet.request) {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    byte[] data = CustomPocketComputerItem.getImageForInstance(player, packet.instanceId);
                    ModNetworking.sendToPlayer(PocketImageDataPacket.response(packet.instanceId, data), player);
                }
            } else {
                // A response with no image leaves whatever the cache already holds for that id.
                if (packet.imageData != null) {
                    PocketImageCache.put(packet.instanceId, packet.imageData);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
