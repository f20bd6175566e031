/** Stand-in for CC: Tweaked's ClientPocketComputers (not the real program): the client's view of pocket computers, read from the brains in this JVM. */
package dan200.computercraft.client.pocket;

import dan200.computercraft.shared.computer.core.ComputerState;
import dan200.computercraft.shared.pocket.core.PocketBrain;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public final class ClientPocketComputers {
    /** No Lua pocket API runs here to set the light, so it stays off. */
    private static final int LIGHT_OFF = -1;

    private ClientPocketComputers() {
    }

    /** The data of the stack's instance, or null when it has none or no brain runs it. */
    @Nullable
    public static PocketComputerData get(ItemStack stack) {
        UUID instance = PocketComputerItem.getInstanceID(stack);
        PocketBrain brain = instance == null ? null : PocketBrain.get(instance);
        if (brain == null) {
            return null;
        }
        return new PocketComputerData(brain.computer().isOn() ? ComputerState.ON : ComputerState.OFF, LIGHT_OFF);
    }
}
