/** Stand-in for CC: Tweaked's ObjectArguments (not the real program): arguments held in an array. */
package dan200.computercraft.api.lua;

public final class ObjectArguments implements IArguments {
    private final Object[] args;

    public ObjectArguments(Object... args) {
        this.args = args;
    }

    @Override
    public int count() {
        return args.length;
    }

    /** Lua gives nil past the last argument. */
    @Override
    public Object get(int index) {
        return index >= 0 && index < args.length ? args[index] : null;
    }
}
