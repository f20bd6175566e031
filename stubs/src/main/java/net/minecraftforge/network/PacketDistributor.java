/** Stand-in for Forge's PacketDistributor (not the real program): picks the players a message is sent to. */
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) {
        this.players = players;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(players.apply(input.get()));
    }

    public static final class PacketTarget {
        private final List<ServerPlayer> players;

        private PacketTarget(List<ServerPlayer> players) {
            this.players = players;
        }

        /** For the channel: the players this target names. */
        public List<ServerPlayer> getPlayers() {
            return players;
        }
    }
}
