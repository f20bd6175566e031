/*
 * One packet type used both ways: a client request carries only a block position, and a server
 * response carries that position plus an optional byte array. On the wire the position comes
 * first, then the request flag, then, for responses only, a presence flag and the bytes. Requests
 * are answered through ChunkedImageDataPacket.sendChunked, which uses a response of this type for
 * data that fits one chunk; responses set the image data on the client's block entity.
 */
package com.soldalin.ccexpand.network;

import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ImageDataSyncPacket {
    
    private final BlockPos pos;
    private final byte[] imageData;
    private final boolean isRequest;
    
    /**
     * Requests never carry data, so imageData stays null for them.
     */
    public static ImageDataSyncPacket request(BlockPos pos) {
        return new ImageDataSyncPacket(pos, null, true);
    }
    
    public static ImageDataSyncPacket response(BlockPos pos, byte[] imageData) {
        return new ImageDataSyncPacket(pos, imageData, false);
    }
    
    private ImageDataSyncPacket(BlockPos pos, byte[] imageData, boolean isRequest) {
        this.pos = pos;
        this.imageData = imageData;
        this.isRequest = isRequest;
    }
    
    public static void encode(ImageDataSyncPacket packet, FriendlyByteBuf buf) {
        buf.m_130064_(packet.pos);
        buf.writeBoolean(packet.isRequest);
        // The presence flag lets a response carry null; decode then leaves imageData null.
        if (!packet.isRequest) {
            if (packet.imageData != null) {
                buf.writeBoolean(true);
                buf.m_130087_(packet.imageData);
            } else {
                buf.writeBoolean(false);
            }
        }
    }
    
    public static ImageDataSyncPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        boolean isRequest = buf.readBoolean();
        byte[] imageData = null;
        if (!isRequest) {
            boolean hasData = buf.readBoolean();
            if (hasData) {
                imageData = buf.m_130052_();
            }
        }
        return new ImageDataSyncPacket(pos, imageData, isRequest);
    }
    
    public static void handle(ImageDataSyncPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The isRequest flag picks the side: a request is handled on the server with its
            // sender, a response on the client with its level.
            if (packet.isRequest) {
                ServerPlayer player = ctx.get().getSender();
                if (player != null) {
                    BlockEntity blockEntity = player.m_9236_().m_7702_(packet.pos);
                    if (blockEntity instanceof CustomComputerBlockEntity computer) {
                        // When getImageData returns null or empty, sendChunked sends nothing and
                        // the client gets no reply.
                        ChunkedImageDataPacket.sendChunked(packet.pos, computer.getImageData(), player);
                    }
                }
            } else {
                Minecraft minecraft = Minecraft.m_91087_();
                if (minecraft.f_91073_ != null) {
                    BlockEntity blockEntity = minecraft.f_91073_.m_7702_(packet.pos);
                    if (blockEntity instanceof CustomComputerBlockEntity computer) {
                        // Passes a null image through when the response had no data.
                        computer.setImageDataClient(packet.imageData);
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
