package com.soldalin.ccexpand.gpu;

import com.soldalin.ccexpand.api.LuaException;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Fixed-size video memory budget; keeps the bytes each registered object uses.
 */
public class VRAM {

    /**
     * Something that occupies video memory.
     */
    public interface VRAMObject {
        long getSize();
    }

    private final long size;
    private final Map<VRAMObject, Long> used = new IdentityHashMap<>();

    public VRAM(long size) {
        this.size = size;
    }

    /** Registers obj with its current size, without a limit check. */
    public void alloc(VRAMObject obj) {
        used.put(obj, obj.getSize());
    }

    /** Gives obj newSize bytes; when the total would exceed the budget nothing changes. */
    public void reallocEx(VRAMObject obj, long newSize) throws LuaException {
        long others = 0;
        for (Map.Entry<VRAMObject, Long> e : used.entrySet()) {
            if (e.getKey() != obj) {
                others += e.getValue();
            }
        }
        if (others + newSize > size) {
            throw new LuaException("Not enough VRAM: need " + (others + newSize) + " bytes, have " + size);
        }
        used.put(obj, newSize);
    }
}
