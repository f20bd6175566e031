/** Stand-in for CC: Tweaked's RegisterTurtleModellersEvent (not the real program): collects a modeller per turtle upgrade serialiser. */
package dan200.computercraft.api.client.turtle;

import dan200.computercraft.api.turtle.AbstractTurtleUpgrade;
import dan200.computercraft.api.turtle.TurtleUpgradeSerialiser;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraftforge.eventbus.api.Event;

public class RegisterTurtleModellersEvent extends Event {
    private final Map<TurtleUpgradeSerialiser<?>, TurtleUpgradeModeller<?>> modellers = new HashMap<>();

    public RegisterTurtleModellersEvent() {
    }

    public <T extends AbstractTurtleUpgrade> void register(TurtleUpgradeSerialiser<T> serialiser,
            TurtleUpgradeModeller<T> modeller) {
        modellers.put(serialiser, modeller);
    }

    /** Host: the modeller registered for this serialiser, or null. */
    @Nullable
    public TurtleUpgradeModeller<?> getModeller(TurtleUpgradeSerialiser<?> serialiser) {
        return modellers.get(serialiser);
    }
}
