/** Stand-in for CC: Tweaked's PocketSpeakerPeripheral (not the real program): a pocket computer's speaker, which follows its holder. */
package dan200.computercraft.shared.pocket.peripherals;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.pocket.core.PocketBrain;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

public class PocketSpeakerPeripheral implements IPeripheral {
    private final PocketBrain brain;
    @Nullable
    private BlockPos position;

    public PocketSpeakerPeripheral(PocketBrain brain) {
        this.brain = brain;
    }

    /** Moves the speaker to where the pocket computer now is. */
    public void update() {
        position = brain.holder().blockPos();
    }

    @Override
    public String getType() {
        return "speaker";
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        return other == this;
    }
}
