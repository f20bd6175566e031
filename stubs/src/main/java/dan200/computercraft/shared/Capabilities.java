/** Stand-in for CC: Tweaked's Capabilities (not the real program): the capability a block exposes its peripheral through. */
package dan200.computercraft.shared;

import dan200.computercraft.api.peripheral.IPeripheral;

import net.minecraftforge.common.capabilities.Capability;

public final class Capabilities {
    public static final Capability<IPeripheral> CAPABILITY_PERIPHERAL = new Capability<>("computercraft:peripheral");

    private Capabilities() {
    }
}
