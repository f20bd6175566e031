/** Stand-in for CC: Tweaked's IArguments (not the real program): the Lua values a method was called with. */
package dan200.computercraft.api.lua;

public interface IArguments {
    int count();

    Object get(int index);
}
