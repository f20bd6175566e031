/** Stand-in for CC: Tweaked's ITurtleAccess (not the real program): the turtle an upgrade is fitted to. */
package dan200.computercraft.api.turtle;

public interface ITurtleAccess {
}
