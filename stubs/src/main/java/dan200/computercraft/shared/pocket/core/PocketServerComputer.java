/** Stand-in for CC: Tweaked's PocketServerComputer (not the real program): the server computer inside a pocket computer. */
package dan200.computercraft.shared.pocket.core;

import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class PocketServerComputer extends ServerComputer {
    public PocketServerComputer(ServerLevel level, BlockPos position, int id, @Nullable String label,
            ComputerFamily family) {
        super(level, position, id, label, family);
    }
}
