/** Stand-in for Forge's SimpleChannel (not the real program): messages pass encoder, buffer and decoder to the other side of this JVM. */
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Delivers each message in-process and synchronously: the sender's thread encodes it, reads the id
 * byte back, decodes it and runs the handler at once. Forge's SimpleChannel instead sends packets
 * over the connection and queues consumerMainThread handlers onto the receiving side's main
 * thread.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, MessageType<?>> byId = new TreeMap<>();
    private final Map<Class<?>, MessageType<?>> byClass = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(type, id);
    }

    /** From the client's local player to its server player on the integrated server; dropped when not connected. */
    public <M> void sendToServer(M message) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (local == null || server == null) {
            return;
        }
        ServerPlayer sender = server.m_6846_().m_11259_(local.m_20148_());
        if (sender != null) {
            deliver(message, sender);
        }
    }

    /** To the client side, for each target player who is this JVM's local player; others have no client here. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        for (ServerPlayer player : target.getPlayers()) {
            if (local != null && local.m_20148_().equals(player.m_20148_())) {
                deliver(message, null);
            }
        }
    }

    /** Host side: the registered message classes, by id. */
    public synchronized List<Class<?>> getMessageTypes() {
        List<Class<?>> types = new ArrayList<>();
        byId.values().forEach(type -> types.add(type.type()));
        return types;
    }

    private void deliver(Object message, ServerPlayer sender) {
        MessageType<?> type = byClass.get(message.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(type.id());
        type.encode(message, buf);
        // As the game does, a payload to a client may be at most 1 MiB
        if (sender == null && buf.readableBytes() > 1024 * 1024) {
            throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
        }
        MessageType<?> received;
        synchronized (this) {
            received = byId.get(buf.readByte() & 0xFF);
        }
        received.receive(buf, new NetworkEvent.Context(sender));
    }

    private synchronized void add(MessageType<?> type) {
        if (type.id() < 0 || type.id() > 255 || byId.containsKey(type.id())) {
            throw new IllegalStateException("Bad or taken message id " + type.id() + " on " + name);
        }
        byId.put(type.id(), type);
        byClass.put(type.type(), type);
    }

    private record MessageType<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        void encode(Object message, FriendlyByteBuf buf) {
            encoder.accept(type.cast(message), buf);
        }

        void receive(FriendlyByteBuf buf, NetworkEvent.Context context) {
            handler.accept(decoder.apply(buf), () -> context);
        }
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(Class<M> type, int id) {
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread, which is this thread here. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            SimpleChannel.this.add(new MessageType<>(id, type, encoder, decoder, handler));
        }
    }
}
