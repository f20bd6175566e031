package com.soldalin.ccexpand.util;

import com.soldalin.ccexpand.api.LuaMethod;

/**
 * ref() is exposed to Lua scripts through LuaMethod.
 */
public interface IReferenceable {
    /**
     * @return A unique identifier for the object.
     */
    @LuaMethod
    Object ref();
}
