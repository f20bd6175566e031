/** Stand-in for CC: Tweaked's IPeripheral (not the real program): a device attached to a computer side. */
package dan200.computercraft.api.peripheral;

import javax.annotation.Nullable;

public interface IPeripheral {
    String getType();

    boolean equals(@Nullable IPeripheral other);

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }
}
