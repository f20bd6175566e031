/** Stand-in for CC: Tweaked's TurtleUpgradeType (not the real program): what kind of turtle upgrade it is. */
package dan200.computercraft.api.turtle;

public enum TurtleUpgradeType {
    PERIPHERAL
}
