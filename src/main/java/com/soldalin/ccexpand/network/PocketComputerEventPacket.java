/*
 * Carries a named event with simple arguments from a client to the server for one pocket computer
 * instance. encode writes the id, the name, an argument count and then a tag byte and value for
 * each argument, and decode reads them back in that order. On the server two UI event names also
 * trigger open and close hooks, and every event is then queued for that instance.
 */
package com.soldalin.ccexpand.network;

import com.soldalin.ccexpand.item.CustomPocketComputerItem;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class PocketComputerEventPacket {
    private final UUID instanceId;
    private final String eventName;
    /**
     * Only Integer, Double, String, Boolean and other Number values keep their value across the
     * wire; anything else arrives as null.
     */
    private final Object[] args;

    public PocketComputerEventPacket(UUID instanceId, String eventName, Object... args) {
        this.instanceId = instanceId;
        this.eventName = eventName;
        this.args = args;
    }

    public static void encode(PocketComputerEventPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.instanceId);
        buf.m_130070_(packet.eventName);
        buf.writeInt(packet.args.length);
        // Tags: 0 Integer, 1 Double, 2 String, 3 Boolean, 4 nil. decode must use the same numbers.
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

    public static PocketComputerEventPacket decode(FriendlyByteBuf buf) {
        UUID instanceId = buf.m_130259_();
        String eventName = buf.m_130277_();
        int argCount = buf.readInt();
        // Each argument takes at least its one tag byte, so a count larger than the bytes left
        // cannot be valid; rejecting it stops a value like 2000000000 from sizing a huge array.
        if (argCount < 0 || argCount > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid argument count: " + argCount);
        }
        Object[] args = new Object[argCount];
        for (int i = 0; i < argCount; i++) {
            byte type = buf.readByte();
            // Tag 4, or any tag not listed, reads no value and leaves the slot null.
            switch (type) {
                case 0: args[i] = buf.readInt(); break;
                case 1: args[i] = buf.readDouble(); break;
                case 2: args[i] = buf.m_130277_(); break;
                case 3: args[i] = buf.readBoolean(); break;
            }
        }
        return new PocketComputerEventPacket(instanceId, eventName, args);
    }

    public static void handle(PocketComputerEventPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) {
                // The open and close names run their hooks first but do not return, so those
                // events are still queued to the computer like any other.
                if ("BGPU_ui_open".equals(packet.eventName)) {
                    CustomPocketComputerItem.onUiOpen(player, packet.instanceId);
                } else if ("BGPU_ui_close".equals(packet.eventName)) {
                    CustomPocketComputerItem.onUiClose(player, packet.instanceId);
                }
                CustomPocketComputerItem.queueEventForInstance(player, packet.instanceId, packet.eventName, packet.args);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
