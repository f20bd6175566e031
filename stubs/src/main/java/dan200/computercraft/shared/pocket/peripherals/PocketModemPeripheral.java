/** Stand-in for CC: Tweaked's PocketModemPeripheral (not the real program): a pocket computer's wireless modem. */
package dan200.computercraft.shared.pocket.peripherals;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.pocket.core.PocketBrain;

import javax.annotation.Nullable;

public class PocketModemPeripheral implements IPeripheral {
    public PocketModemPeripheral(boolean advanced, PocketBrain brain) {
    }

    @Override
    public String getType() {
        return "modem";
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        return other == this;
    }
}
