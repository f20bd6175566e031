package com.soldalin.ccexpand.util;

import com.soldalin.ccexpand.api.LuaException;

/**
 * Reads typed Lua arguments; a missing or mistyped one fails with its 1-based position.
 */
public class ParamCheck {

    /**
     * Truncates through long, so ARGB colours above Integer.MAX_VALUE (e.g. 0xFFFF0000) keep
     * their bits.
     */
    public static int getInt(Object[] args, int index) throws LuaException {
        Object value = get(args, index);
        if (!(value instanceof Number number)) {
            throw new LuaException("bad argument #" + (index + 1) + " (number expected)");
        }
        return (int) number.longValue();
    }

    public static String getString(Object[] args, int index) throws LuaException {
        Object value = get(args, index);
        if (!(value instanceof String string)) {
            throw new LuaException("bad argument #" + (index + 1) + " (string expected)");
        }
        return string;
    }

    private static Object get(Object[] args, int index) {
        return args != null && index < args.length ? args[index] : null;
    }
}
