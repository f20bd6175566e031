/*
 * Shows an ITMPeripheral to ComputerCraft through IDynamicPeripheral. callMethod turns CC's method
 * index into a name through getMethodNames. It copies the arguments into an array and wraps the
 * IComputerAccess in an AccessComputer. It then calls the wrapped object and turns its
 * LuaException into ComputerCraft's. attach and detach pass a new adapter each time. Equality and
 * hashing go by the identity of the wrapped object.
 */
package com.soldalin.ccexpand.cc;

import com.soldalin.ccexpand.api.IComputer;
import com.soldalin.ccexpand.api.ITMPeripheral;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shows an ITMPeripheral to ComputerCraft as a dynamic peripheral; wrappers of the same object
 * are equal.
 */
public class CCPeripheral implements IDynamicPeripheral {

    private final ITMPeripheral peripheral;

    private CCPeripheral(ITMPeripheral peripheral) {
        this.peripheral = peripheral;
    }

    /** Wraps peripheral; the wrapper needs neither the level nor the position it sits at. */
    public static IPeripheral map(ITMPeripheral peripheral, Level level, BlockPos pos) {
        // level and pos are ignored. Each call makes a new wrapper, but wrappers of one object
        // compare equal.
        return new CCPeripheral(peripheral);
    }

    @Override
    public String getType() {
        return peripheral.getType();
    }

    @Override
    public String[] getMethodNames() {
        return peripheral.getMethodNames();
    }

    @Override
    public MethodResult callMethod(IComputerAccess access, ILuaContext context, int method, IArguments arguments)
            throws LuaException {
        // Names are fetched again on every call. The index only means the right method if the
        // order matches the list CC got earlier; BaseGPU keeps its names sorted.
        String[] names = peripheral.getMethodNames();
        // An index outside the list, negative or too large, gets the same error as an unknown
        // name.
        if (method < 0 || method >= names.length) {
            throw new LuaException("No such method");
        }
        // Each argument value from arguments.get is copied as given.
        Object[] args = new Object[arguments.count()];
        for (int i = 0; i < args.length; i++) {
            args[i] = arguments.get(i);
        }
        try {
            Object[] result = peripheral.call(new AccessComputer(access), names[method], args);
            // A null result becomes no return values.
            return MethodResult.of(result == null ? new Object[0] : result);
        } catch (com.soldalin.ccexpand.api.LuaException e) {
            // Only the message crosses over, and it becomes the Lua error text.
            throw new LuaException(e.getMessage());
        }
    }

    @Override
    public void attach(IComputerAccess access) {
        peripheral.attach(new AccessComputer(access));
    }

    @Override
    public void detach(IComputerAccess access) {
        peripheral.detach(new AccessComputer(access));
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        return other instanceof CCPeripheral wrapper && wrapper.peripheral == peripheral;
    }

    @Override
    public boolean equals(Object other) {
        // Matches the IPeripheral overload, so both equals methods agree.
        return other instanceof CCPeripheral wrapper && wrapper.peripheral == peripheral;
    }

    @Override
    public int hashCode() {
        // Hashing by identity agrees with the == test in equals.
        return System.identityHashCode(peripheral);
    }

    /**
     * The computer behind one IComputerAccess; adapters of the same access are equal, so detach
     * finds what attach added.
     */
    private record AccessComputer(IComputerAccess access) implements IComputer {
        @Override
        public void queueEvent(String event, Object[] args) {
            access.queueEvent(event, args);
        }

        @Override
        public String getAttachmentName() {
            return access.getAttachmentName();
        }

        @Override
        public Object[] mapTo(Object[] values) {
            // Values pass through unchanged in both directions.
            return values;
        }

        @Override
        public Object[] mapFrom(Object[] values) {
            return values;
        }

        @Override
        public Object[] pullEvent(String event) {
            // Nothing waits here: no values come back.
            return new Object[0];
        }
    }
}
