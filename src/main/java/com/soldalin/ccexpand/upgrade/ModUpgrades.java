/*
 * Registers the FFmpeg upgrade serialisers for pocket computers and turtles under the
 * ccexpand_peripherals namespace, using Forge deferred registers that are filled once they are
 * attached to the mod event bus.
 */
package com.soldalin.ccexpand.upgrade;

import dan200.computercraft.api.pocket.PocketUpgradeSerialiser;
import dan200.computercraft.api.turtle.TurtleUpgradeSerialiser;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class ModUpgrades {
    private ModUpgrades() {
    }

    public static final DeferredRegister<PocketUpgradeSerialiser<?>> POCKET_UPGRADE_SERIALISERS =
            DeferredRegister.create(PocketUpgradeSerialiser.registryId(), "ccexpand_peripherals");
    public static final DeferredRegister<TurtleUpgradeSerialiser<?>> TURTLE_UPGRADE_SERIALISERS =
            DeferredRegister.create(TurtleUpgradeSerialiser.registryId(), "ccexpand_peripherals");

    /**
     * Both entries use the name ffmpeg_api, which does not clash because they live in different
     * registries; simple builds each upgrade from its id alone.
     */
    public static final RegistryObject<PocketUpgradeSerialiser<FFmpegPocketUpgrade>> FFMPEG_POCKET =
            POCKET_UPGRADE_SERIALISERS.register("ffmpeg_api", () -> PocketUpgradeSerialiser.simple(FFmpegPocketUpgrade::new));
    public static final RegistryObject<TurtleUpgradeSerialiser<FFmpegTurtleUpgrade>> FFMPEG_TURTLE =
            TURTLE_UPGRADE_SERIALISERS.register("ffmpeg_api", () -> TurtleUpgradeSerialiser.simple(FFmpegTurtleUpgrade::new));

    /**
     * Must be called with the mod event bus during mod setup, before registry events fire, or
     * neither serialiser gets registered.
     */
    public static void register(IEventBus modEventBus) {
        POCKET_UPGRADE_SERIALISERS.register(modEventBus);
        TURTLE_UPGRADE_SERIALISERS.register(modEventBus);
    }
}
