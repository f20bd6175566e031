/** Stand-in for CC: Tweaked's PocketHolder (not the real program): what holds a pocket computer; here a player's inventory slot. */
package dan200.computercraft.shared.pocket.core;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public abstract class PocketHolder {
    PocketHolder() {
    }

    public abstract ServerLevel level();

    public abstract BlockPos blockPos();

    /** The holder for a pocket computer in this slot of the player's inventory. */
    public static PocketHolder of(ServerPlayer player, int slot) {
        return new PlayerHolder(player, slot);
    }

    static final class PlayerHolder extends PocketHolder {
        private final ServerPlayer player;
        private final int slot;

        PlayerHolder(ServerPlayer player, int slot) {
            this.player = player;
            this.slot = slot;
        }

        @Override
        public ServerLevel level() {
            return (ServerLevel) player.m_9236_();
        }

        @Override
        public BlockPos blockPos() {
            return new BlockPos((int) Math.floor(player.getX()), (int) Math.floor(player.getY()),
                    (int) Math.floor(player.getZ()));
        }
    }
}
