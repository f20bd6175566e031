/** Stand-in for CC: Tweaked's ComputerState (not the real program): whether a computer runs (the ordinal drives item models). */
package dan200.computercraft.shared.computer.core;

public enum ComputerState {
    OFF,
    ON
}
