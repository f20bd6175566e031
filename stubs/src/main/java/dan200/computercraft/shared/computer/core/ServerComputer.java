/** Stand-in for CC: Tweaked's ServerComputer (not the real program): a computer's state on the server, its events, peripherals and mounts, and the Lua call path to its peripherals. */
package dan200.computercraft.shared.computer.core;

import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.core.computer.ComputerSide;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Keeps a computer's id, label, on flag, event queue, peripherals by side and mounts. It adds a
 * host entry point that calls peripheral methods through reflection as Lua would; no Lua code runs
 * here.
 */
public class ServerComputer {
    private static final ILuaContext CONTEXT = new ILuaContext() {
    };

    private final int id;
    @Nullable
    private final String label;
    private volatile boolean on;
    private final Queue<Object[]> events = new ConcurrentLinkedQueue<>();
    private final Map<ComputerSide, IPeripheral> peripherals = new EnumMap<>(ComputerSide.class);
    private final Map<ComputerSide, IComputerAccess> accesses = new EnumMap<>(ComputerSide.class);
    private final Map<String, WritableMount> mounts = new ConcurrentHashMap<>();

    /**
     * Level, position and family are ignored here, while CC: Tweaked keeps them for the computer's
     * place and kind.
     */
    public ServerComputer(ServerLevel level, BlockPos position, int id, @Nullable String label, ComputerFamily family) {
        this.id = id;
        this.label = label;
        for (ComputerSide side : ComputerSide.values()) {
            accesses.put(side, new SideAccess(side));
        }
    }

    public int getID() {
        return id;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    /**
     * Only sets the flag, while CC: Tweaked's turnOn starts the computer running Lua.
     */
    public void turnOn() {
        on = true;
    }

    public boolean isOn() {
        return on;
    }

    /** Safe to call from any thread. */
    public void queueEvent(String event, Object[] arguments) {
        Object[] entry = new Object[1 + (arguments == null ? 0 : arguments.length)];
        entry[0] = event;
        if (arguments != null) {
            System.arraycopy(arguments, 0, entry, 1, arguments.length);
        }
        events.add(entry);
    }

    /** Host: the oldest queued event (its name, then its arguments), or null when none is left. */
    @Nullable
    public Object[] pollEvent() {
        return events.poll();
    }

    /** Detaches the old peripheral and attaches the new one, unless the old one says they are the same. */
    public synchronized void setPeripheral(ComputerSide side, @Nullable IPeripheral peripheral) {
        IPeripheral old = peripherals.get(side);
        if (old == peripheral || (old != null && peripheral != null && old.equals(peripheral))) {
            return;
        }
        // Attaches at once even when the computer is off, while CC: Tweaked attaches peripherals
        // only to a running computer.
        IComputerAccess access = accesses.get(side);
        if (old != null) {
            old.detach(access);
        }
        if (peripheral == null) {
            peripherals.remove(side);
        } else {
            peripherals.put(side, peripheral);
            peripheral.attach(access);
        }
    }

    @Nullable
    public synchronized IPeripheral getPeripheral(ComputerSide side) {
        return peripherals.get(side);
    }

    /** Host: the mount at this path, or null. */
    @Nullable
    public WritableMount getMount(String path) {
        return mounts.get(path);
    }

    /**
     * Host: calls a peripheral's method as Lua does. Numbers arrive as Double and tables as Map; the
     * results come back as the values Lua would get.
     */
    public Object[] callPeripheral(ComputerSide side, String method, Object... args) throws LuaException {
        IPeripheral peripheral = getPeripheral(side);
        if (peripheral == null) {
            throw new LuaException("No peripheral attached");
        }
        IComputerAccess access = accesses.get(side);
        if (peripheral instanceof IDynamicPeripheral dynamic) {
            int index = Arrays.asList(dynamic.getMethodNames()).indexOf(method);
            if (index < 0) {
                throw new LuaException("No such method " + method);
            }
            MethodResult result = dynamic.callMethod(access, CONTEXT, index, new ObjectArguments(args));
            return result == null || result.getResult() == null ? new Object[0] : result.getResult();
        }

        Method chosen = null;
        for (Method candidate : peripheral.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || !candidate.isAnnotationPresent(LuaFunction.class)) {
                continue;
            }
            int count = luaParameterCount(candidate);
            if (count == args.length) {
                chosen = candidate;
                break;
            }
            if (chosen == null || count > luaParameterCount(chosen)) {
                chosen = candidate;
            }
        }
        if (chosen == null) {
            throw new LuaException("No such method " + method);
        }

        Parameter[] parameters = chosen.getParameters();
        Object[] values = new Object[parameters.length];
        int next = 0;
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            if (type == IComputerAccess.class) {
                values[i] = access;
            } else if (type == ILuaContext.class) {
                values[i] = CONTEXT;
            } else {
                values[i] = convert(next + 1, type, next < args.length ? args[next] : null);
                next++;
            }
        }

        Object result;
        try {
            chosen.setAccessible(true);
            result = chosen.invoke(peripheral, values);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LuaException lua) {
                throw lua;
            }
            throw new LuaException("Java Exception Thrown: " + e.getCause());
        } catch (IllegalAccessException e) {
            throw new LuaException("Java Exception Thrown: " + e);
        }
        if (result == null) {
            return new Object[0];
        }
        return result instanceof Object[] array ? array : new Object[] {result};
    }

    private static int luaParameterCount(Method method) {
        int count = 0;
        for (Class<?> type : method.getParameterTypes()) {
            if (type != IComputerAccess.class && type != ILuaContext.class) {
                count++;
            }
        }
        return count;
    }

    private static Object convert(int index, Class<?> type, @Nullable Object value) throws LuaException {
        if (type == Object.class) {
            return value;
        }
        // A missing or nil argument for a non-primitive, non-Object type becomes null here. CC:
        // Tweaked instead raises a bad argument error for a required string, number, boolean or
        // table.
        if (value == null && !type.isPrimitive()) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            // Truncates any Number, NaN and infinity included, while CC: Tweaked rejects
            // non-finite values for integer arguments.
            return number(index, value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return number(index, value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return number(index, value).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw badArgument(index, "boolean", value);
        }
        if (type == String.class) {
            if (value instanceof String) {
                return value;
            }
            throw badArgument(index, "string", value);
        }
        if (Map.class.isAssignableFrom(type)) {
            if (value instanceof Map) {
                return value;
            }
            throw badArgument(index, "table", value);
        }
        if (type.isInstance(value)) {
            return value;
        }
        throw badArgument(index, type.getSimpleName(), value);
    }

    private static Number number(int index, @Nullable Object value) throws LuaException {
        if (value instanceof Number number) {
            return number;
        }
        throw badArgument(index, "number", value);
    }

    private static LuaException badArgument(int index, String expected, @Nullable Object value) {
        String actual = value == null ? "nil"
                : value instanceof Number ? "number"
                : value instanceof String ? "string"
                : value instanceof Boolean ? "boolean"
                : value instanceof Map ? "table"
                : "userdata";
        return new LuaException("bad argument #" + index + " (" + expected + " expected, got " + actual + ")");
    }

    /** The computer as one side's peripheral sees it; its attachment name is the side's name. */
    private final class SideAccess implements IComputerAccess {
        private final ComputerSide side;

        private SideAccess(ComputerSide side) {
            this.side = side;
        }

        @Override
        public int getID() {
            return id;
        }

        @Override
        public String getAttachmentName() {
            return side.getName();
        }

        @Override
        public void queueEvent(String event, Object... arguments) {
            ServerComputer.this.queueEvent(event, arguments);
        }

        @Nullable
        @Override
        public String mountWritable(String desiredLocation, WritableMount mount) {
            return mounts.putIfAbsent(desiredLocation, mount) == null ? desiredLocation : null;
        }

        @Override
        public void unmount(@Nullable String location) {
            // Removes the mount whoever made it, while CC: Tweaked throws if this peripheral did
            // not mount that location.
            if (location != null) {
                mounts.remove(location);
            }
        }
    }
}
