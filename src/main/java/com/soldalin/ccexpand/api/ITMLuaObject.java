/*
 * Lua-callable object that lists its method names and dispatches calls by name.
 */
package com.soldalin.ccexpand.api;

public interface ITMLuaObject {
    public String[] getMethodNames();

    public Object[] call(IComputer computer, String method, Object[] arguments) throws LuaException;
}
