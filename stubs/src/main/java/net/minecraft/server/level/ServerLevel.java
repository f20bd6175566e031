/** Stand-in for Minecraft's ServerLevel (not the real program): the server's level, mirrored to a client level when one is linked. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /** The client's copy of this level; the host links it. */
    public Level clientMirror;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** Also sets the block on the mirror, and gives the new client block entity the server one's update tag. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.m_7731_(pos, state, flags);
        if (clientMirror != null) {
            clientMirror.m_7731_(pos, state, flags);
            BlockEntity serverEntity = m_7702_(pos);
            BlockEntity clientEntity = clientMirror.m_7702_(pos);
            if (serverEntity != null && clientEntity != null) {
                clientEntity.handleUpdateTag(serverEntity.m_5995_());
            }
        }
        return changed;
    }

    /** Delivers the block entity's update packet to the mirror's block entity at pos. */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (clientMirror == null) {
            return;
        }
        BlockEntity serverEntity = m_7702_(pos);
        BlockEntity clientEntity = clientMirror.m_7702_(pos);
        if (serverEntity != null && clientEntity != null
                && serverEntity.m_58483_() instanceof ClientboundBlockEntityDataPacket packet) {
            clientEntity.onDataPacket(packet);
        }
    }
}
