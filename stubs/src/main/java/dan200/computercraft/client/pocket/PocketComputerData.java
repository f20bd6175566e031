/** Stand-in for CC: Tweaked's PocketComputerData (not the real program): what the client knows of a pocket computer. */
package dan200.computercraft.client.pocket;

import dan200.computercraft.shared.computer.core.ComputerState;

public class PocketComputerData {
    private final ComputerState state;
    private final int lightState;

    public PocketComputerData(ComputerState state, int lightState) {
        this.state = state;
        this.lightState = lightState;
    }

    public ComputerState getState() {
        return state;
    }

    /** The light's colour, or -1 when it is off. */
    public int getLightState() {
        return lightState;
    }
}
