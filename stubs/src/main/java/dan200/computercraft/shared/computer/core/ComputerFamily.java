/** Stand-in for CC: Tweaked's ComputerFamily (not the real program): the kind of computer. */
package dan200.computercraft.shared.computer.core;

public enum ComputerFamily {
    ADVANCED
}
