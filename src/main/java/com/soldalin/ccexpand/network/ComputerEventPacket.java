/*
 * Sends a named event with a short list of typed arguments from the client to the server, where it
 * is queued on the ServerComputer of the CustomComputerBlockEntity at the given position.
 * Arguments travel as a tag byte followed by the value: 0 int, 1 double, 2 string, 3 boolean, 4 no
 * value. The handler also lets the block entity react to the two screen events "BGPU_ui_open" and
 * "BGPU_ui_close" before the event itself is queued.
 */
package com.soldalin.ccexpand.network;

import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;

import dan200.computercraft.shared.computer.core.ServerComputer;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ComputerEventPacket {
    
    private final BlockPos pos;
    private final String eventName;
    private final Object[] args;
    
    /**
     * args is kept as passed, the varargs array included.
     */
    public ComputerEventPacket(BlockPos pos, String eventName, Object... args) {
        this.pos = pos;
        this.eventName = eventName;
        this.args = args;
    }
    
    public static void encode(ComputerEventPacket packet, FriendlyByteBuf buf) {
        buf.m_130064_(packet.pos);
        buf.m_130070_(packet.eventName);
        // The count is written first so decode knows how many tagged values follow.
        buf.writeInt(packet.args.length);
        for (Object arg : packet.args) {
            if (arg instanceof Integer) {
                buf.writeByte(0);
                buf.writeInt((Integer) arg);
            } else if (arg instanceof Double) {
                buf.writeByte(1);
                buf.writeDouble((Double) arg);
            } else if (arg instanceof String) {
                buf.writeByte(2);
                buf.m_130070_((String) arg);
            } else if (arg instanceof Boolean) {
                buf.writeByte(3);
                buf.writeBoolean((Boolean) arg);
            } else if (arg instanceof Number) {
                buf.writeByte(1);
                buf.writeDouble(((Number) arg).doubleValue());
            } else {
                // Any other value, null included, goes as a bare tag that decode reads as nil
                buf.writeByte(4);
            }
        }
    }
    
    public static ComputerEventPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        String eventName = buf.m_130277_();
        int argCount = buf.readInt();
        // Each arg takes at least its tag byte, so the count can't exceed the bytes left.
        if (argCount < 0 || argCount > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid argument count: " + argCount);
        }
        Object[] args = new Object[argCount];
        for (int i = 0; i < argCount; i++) {
            byte type = buf.readByte();
            // Tag 4, or any tag not listed, reads no further bytes and leaves the slot null.
            switch (type) {
                case 0:
                    args[i] = buf.readInt();
                    break;
                case 1:
                    args[i] = buf.readDouble();
                    break;
                case 2:
                    args[i] = buf.m_130277_();
                    break;
                case 3:
                    args[i] = buf.readBoolean();
                    break;
            }
        }
        return new ComputerEventPacket(pos, eventName, args);
    }
    
    public static void handle(ComputerEventPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread and looks up the block in the sending player's own level; a
        // packet with no sender is ignored.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                BlockEntity blockEntity = player.m_9236_().m_7702_(packet.pos);
                // Only a player who may use the computer reaches it; closing the screen is always let through
                if (blockEntity instanceof CustomComputerBlockEntity computer
                        && (computer.isUsable(player) || "BGPU_ui_close".equals(packet.eventName))) {
                    // The open and close hooks run first, and the same event is then queued to Lua
                    // as well, so scripts see the UI events too.
                    if ("BGPU_ui_open".equals(packet.eventName)) {
                        computer.onUiOpen(player);
                    } else if ("BGPU_ui_close".equals(packet.eventName)) {
                        computer.onUiClose(player);
                    }
                    ServerComputer serverComputer = computer.getServerComputer();
                    // If the block has no server computer at that moment, the event is dropped.
                    if (serverComputer != null) {
                        serverComputer.queueEvent(packet.eventName, packet.args);
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
