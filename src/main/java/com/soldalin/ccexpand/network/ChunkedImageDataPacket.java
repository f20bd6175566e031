/*
 * Carries image bytes too big for one packet from server to client as numbered chunks of at most
 * 512 KiB. sendChunked on the server either sends small data whole through ImageDataSyncPacket or
 * splits it under one random transfer id. handle on the client collects chunks in a ChunkBuffer
 * keyed by block position and transfer id, and once every index has arrived joins them in index
 * order and hands the bytes to the CustomComputerBlockEntity at that position. encode and decode
 * must write and read the fields in the same order.
 */
package com.soldalin.ccexpand.network;

import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ChunkedImageDataPacket {
    
    /**
     * 524288 bytes per chunk.
     */
    private static final int CHUNK_SIZE = 512 * 1024;
    
    private final BlockPos pos;
    private final UUID transferId;
    private final int chunkIndex;
    private final int totalChunks;
    private final byte[] chunkData;
    
    public ChunkedImageDataPacket(BlockPos pos, UUID transferId, int chunkIndex, int totalChunks, byte[] chunkData) {
        this.pos = pos;
        this.transferId = transferId;
        this.chunkIndex = chunkIndex;
        this.totalChunks = totalChunks;
        this.chunkData = chunkData;
    }
    
    public static void encode(ChunkedImageDataPacket packet, FriendlyByteBuf buf) {
        buf.m_130064_(packet.pos);
        buf.m_130077_(packet.transferId);
        buf.writeInt(packet.chunkIndex);
        buf.writeInt(packet.totalChunks);
        buf.m_130087_(packet.chunkData);
    }
    
    public static ChunkedImageDataPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        UUID transferId = buf.m_130259_();
        int chunkIndex = buf.readInt();
        int totalChunks = buf.readInt();
        byte[] chunkData = buf.m_130052_();
        return new ChunkedImageDataPacket(pos, transferId, chunkIndex, totalChunks, chunkData);
    }
    
    public static void handle(ChunkedImageDataPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The buffer work runs on the client main thread through enqueueWork, which is the only
        // place clientBuffers is touched, so the plain HashMap is used from that one thread.
        ctx.get().enqueueWork(() -> {
            Minecraft minecraft = Minecraft.m_91087_();
            // Without a loaded client level the chunk is dropped, not buffered.
            if (minecraft.f_91073_ == null) return;
            
            // Keying on both position and transfer id keeps two transfers to the same block from
            // mixing their chunks.
            String key = packet.pos.toString() + "_" + packet.transferId.toString();
            ChunkBuffer buffer = clientBuffers.computeIfAbsent(key, 
                k -> new ChunkBuffer(packet.totalChunks));
            
            buffer.addChunk(packet.chunkIndex, packet.chunkData);
            
            if (buffer.isComplete()) {
                byte[] completeData = buffer.assemble();
                // The buffer is dropped before the hand-off, so a later transfer with a new id
                // starts fresh; if the block entity is gone or of another type the bytes are
                // discarded.
                clientBuffers.remove(key);
                
                BlockEntity blockEntity = minecraft.f_91073_.m_7702_(packet.pos);
                if (blockEntity instanceof CustomComputerBlockEntity computer) {
                    computer.setImageDataClient(completeData);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    private static final Map<String, ChunkBuffer> clientBuffers = new HashMap<>();
    
    public static void sendChunked(BlockPos pos, byte[] data, ServerPlayer player) {
        // Null or empty data sends nothing at all, not even an empty response.
        if (data == null || data.length == 0) return;
        
        // Only data that fits one chunk goes whole, so the packet with its headers stays in the limit
        if (data.length <= CHUNK_SIZE) {
            ModNetworking.sendToPlayer(ImageDataSyncPacket.response(pos, data), player);
            return;
        }
        
        UUID transferId = UUID.randomUUID();
        // Example: 1300000 bytes gives ceil(1300000 / 524288) = 3 chunks of 524288, 524288 and
        // 251424 bytes.
        int totalChunks = (int) Math.ceil(data.length / (double) CHUNK_SIZE);
        
        for (int i = 0; i < totalChunks; i++) {
            int start = i * CHUNK_SIZE;
            int end = Math.min(start + CHUNK_SIZE, data.length);
            byte[] chunk = new byte[end - start];
            System.arraycopy(data, start, chunk, 0, chunk.length);
            ChunkedImageDataPacket packet = new ChunkedImageDataPacket(pos, transferId, i, totalChunks, chunk);
            ModNetworking.sendToPlayer(packet, player);
        }
    }
    
    private static class ChunkBuffer {
        private final byte[][] chunks;
        private int receivedCount = 0;
        
        public ChunkBuffer(int totalChunks) {
            this.chunks = new byte[totalChunks][];
        }
        
        /**
         * A repeated index is ignored, so receivedCount counts distinct chunks and a duplicate
         * packet cannot make the buffer look complete early.
         */
        public void addChunk(int index, byte[] data) {
            if (chunks[index] == null) {
                chunks[index] = data;
                receivedCount++;
            }
        }
        
        public boolean isComplete() {
            return receivedCount == chunks.length;
        }
        
        /**
         * Called only once isComplete holds, so every slot is filled; chunks are joined by index,
         * whatever order they arrived in.
         */
        public byte[] assemble() {
            int totalSize = 0;
            for (byte[] chunk : chunks) {
                totalSize += chunk.length;
            }
            
            byte[] result = new byte[totalSize];
            int offset = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            return result;
        }
    }
}
