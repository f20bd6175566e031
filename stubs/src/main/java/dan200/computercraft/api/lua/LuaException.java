/** Stand-in for CC: Tweaked's LuaException (not the real program): the error a Lua call gets back. */
package dan200.computercraft.api.lua;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
