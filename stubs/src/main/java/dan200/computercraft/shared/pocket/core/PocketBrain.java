/** Stand-in for CC: Tweaked's PocketBrain (not the real program): one pocket computer instance, its holder and its computer. */
package dan200.computercraft.shared.pocket.core;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public final class PocketBrain {
    /** Every brain in this JVM, by the instance id in its stack's tag. */
    private static final Map<UUID, PocketBrain> BRAINS = new ConcurrentHashMap<>();

    private final PocketServerComputer computer;
    private volatile PocketHolder holder;

    public PocketBrain(PocketHolder holder, PocketServerComputer computer) {
        this.holder = holder;
        this.computer = computer;
    }

    @Nullable
    public static PocketBrain get(UUID instanceId) {
        return BRAINS.get(instanceId);
    }

    public static PocketBrain getOrCreate(UUID instanceId, Supplier<PocketBrain> create) {
        return BRAINS.computeIfAbsent(instanceId, id -> create.get());
    }

    public PocketServerComputer computer() {
        return computer;
    }

    public PocketHolder holder() {
        return holder;
    }

    public void updateHolder(PocketHolder holder) {
        this.holder = holder;
    }
}
