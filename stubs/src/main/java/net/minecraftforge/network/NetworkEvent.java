/** Stand-in for Forge's NetworkEvent (not the real program): holds the context a message handler receives. */
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public final class NetworkEvent {
    private NetworkEvent() {
    }

    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** sender: the player who sent a message to the server; null for a message to the client. */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** Both sides share this JVM's main thread, so the work runs at once. */
        public void enqueueWork(Runnable work) {
            work.run();
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
