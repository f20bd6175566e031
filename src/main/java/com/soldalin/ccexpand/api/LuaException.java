package com.soldalin.ccexpand.api;

/**
 * Error raised by a Lua-callable method; its message is what the Lua caller sees.
 */
public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
