/** Stand-in for CC: Tweaked's ILuaContext (not the real program): the context a Lua call runs in. */
package dan200.computercraft.api.lua;

public interface ILuaContext {
}
