/*
 * Sets up one Forge SimpleChannel for the mod and binds each packet class to a numeric id and to
 * its decode, encode and handle methods. It also wraps the channel's send calls in helpers for
 * each packet type. Server-to-client packets go through sendToPlayer overloads that target one
 * ServerPlayer, and client-to-server packets go through sendToServer overloads. The only shared
 * state is the id counter, which ties each packet type to its place in register, so both sides
 * must run register in the same order before any packet is sent.
 */
package com.soldalin.ccexpand.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModNetworking {
    /**
     * Both sides advertise this string, and each acceptance check below passes only when the other
     * side reports exactly the same string, so changing it makes builds with different values
     * refuse each other's channel.
     */
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("ccexpand_peripherals", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    private static int packetId = 0;
    /**
     * Returns the counter and then increments it, so the seven registrations below get ids 0 to 6
     * in source order; the id names the packet type on the wire, so reordering or inserting a
     * registration shifts every later id.
     */
    private static int id() {
        return packetId++;
    }

    /**
     * Meant to run once per side, since a second call would hand out ids 7 onward for the same
     * classes.
     */
    public static void register() {
        INSTANCE.messageBuilder(ImageDataSyncPacket.class, id())
                .decoder(ImageDataSyncPacket::decode)
                .encoder(ImageDataSyncPacket::encode)
                .consumerMainThread(ImageDataSyncPacket::handle)
                .add();
        INSTANCE.messageBuilder(ComputerEventPacket.class, id())
                .decoder(ComputerEventPacket::decode)
                .encoder(ComputerEventPacket::encode)
                .consumerMainThread(ComputerEventPacket::handle)
                .add();
        INSTANCE.messageBuilder(ChunkedImageDataPacket.class, id())
                .decoder(ChunkedImageDataPacket::decode)
                .encoder(ChunkedImageDataPacket::encode)
                .consumerMainThread(ChunkedImageDataPacket::handle)
                .add();

        INSTANCE.messageBuilder(OpenPocketComputerScreenPacket.class, id())
                .decoder(OpenPocketComputerScreenPacket::decode)
                .encoder(OpenPocketComputerScreenPacket::encode)
                .consumerMainThread(OpenPocketComputerScreenPacket::handle)
                .add();

        INSTANCE.messageBuilder(PocketImageDataPacket.class, id())
                .decoder(PocketImageDataPacket::decode)
                .encoder(PocketImageDataPacket::encode)
                .consumerMainThread(PocketImageDataPacket::handle)
                .add();

        INSTANCE.messageBuilder(PocketComputerEventPacket.class, id())
                .decoder(PocketComputerEventPacket::decode)
                .encoder(PocketComputerEventPacket::encode)
                .consumerMainThread(PocketComputerEventPacket::handle)
                .add();

        INSTANCE.messageBuilder(PocketHoldSubscriptionPacket.class, id())
                .decoder(PocketHoldSubscriptionPacket::decode)
                .encoder(PocketHoldSubscriptionPacket::encode)
                .consumerMainThread(PocketHoldSubscriptionPacket::handle)
                .add();
    }

    public static void sendToPlayer(ImageDataSyncPacket packet, ServerPlayer player) {
        // PacketDistributor.PLAYER aims the packet at the given player's connection only.
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToServer(ImageDataSyncPacket packet) {
        INSTANCE.sendToServer(packet);
    }

    public static void sendToServer(ComputerEventPacket packet) {
        INSTANCE.sendToServer(packet);
    }

    public static void sendToPlayer(ChunkedImageDataPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(OpenPocketComputerScreenPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayer(PocketImageDataPacket packet, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToServer(PocketImageDataPacket packet) {
        INSTANCE.sendToServer(packet);
    }

    public static void sendToServer(PocketComputerEventPacket packet) {
        INSTANCE.sendToServer(packet);
    }

    public static void sendToServer(PocketHoldSubscriptionPacket packet) {
        INSTANCE.sendToServer(packet);
    }
}
