package com.soldalin.ccexpand.gpu;

import com.soldalin.ccexpand.api.IComputer;
import com.soldalin.ccexpand.api.LuaException;
import com.soldalin.ccexpand.api.LuaMethod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * A GPU drawing through a GPUContext; its Lua methods are the public @LuaMethod methods of the
 * runtime class, taking no parameters or (Object[] args).
 */
public abstract class BaseGPU {

    /**
     * The screen a GPU draws on; coordinates are 0-based.
     */
    public interface GPUContext {
        void set(int x, int y, int color);

        void sync();

        int getWidth();

        int getHeight();

        boolean isBuiltInGPU();

        VRAM getVRam();
    }

    protected final GPUContext ctx;
    private final Map<String, Method> methods = new TreeMap<>();

    protected BaseGPU(GPUContext ctx) {
        this.ctx = ctx;
        for (Method m : getClass().getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            boolean usable = params.length == 0 || (params.length == 1 && params[0] == Object[].class);
            if (m.isAnnotationPresent(LuaMethod.class) && usable) {
                // Subclasses may be non-public nested classes, whose public methods still need this.
                m.setAccessible(true);
                methods.put(m.getName(), m);
            }
        }
    }

    /** Method names in sorted order. */
    public String[] getMethodNames() {
        return methods.keySet().toArray(new String[0]);
    }

    /** Calls a Lua method by name; void gives no values, a non-array result one value. */
    public Object[] callInt(IComputer computer, String method, Object[] args)
            throws LuaException, NoSuchMethodException {
        Method m = methods.get(method);
        if (m == null) {
            throw new NoSuchMethodException(method);
        }
        Object result;
        try {
            result = m.getParameterCount() == 0 ? m.invoke(this)
                    : m.invoke(this, (Object) (args == null ? new Object[0] : args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof LuaException le) {
                throw le;
            }
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new LuaException(String.valueOf(cause.getMessage()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (m.getReturnType() == void.class) {
            return new Object[0];
        }
        return result instanceof Object[] values ? values : new Object[] { result };
    }
}
