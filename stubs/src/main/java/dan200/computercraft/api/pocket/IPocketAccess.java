/** Stand-in for CC: Tweaked's IPocketAccess (not the real program): the pocket computer an upgrade is fitted to. */
package dan200.computercraft.api.pocket;

public interface IPocketAccess {
}
