package com.soldalin.ccexpand.api;

/**
 * Lua object placed on a computer side; told when computers attach and detach.
 */
public interface ITMPeripheral extends ITMLuaObject {
    public String getType();

    public void attach(IComputer computer);

    public void detach(IComputer computer);
}
