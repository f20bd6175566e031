/** Stand-in for CC: Tweaked's TurtleSide (not the real program): the side of a turtle an upgrade sits on. */
package dan200.computercraft.api.turtle;

public enum TurtleSide {
    LEFT,
    RIGHT
}
