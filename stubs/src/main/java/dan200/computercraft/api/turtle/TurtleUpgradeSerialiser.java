/** Stand-in for CC: Tweaked's TurtleUpgradeSerialiser (not the real program): makes a turtle upgrade from its data file. */
package dan200.computercraft.api.turtle;

import com.google.gson.JsonObject;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.RegistryManager;

public interface TurtleUpgradeSerialiser<T extends AbstractTurtleUpgrade> {
    ResourceKey<Registry<TurtleUpgradeSerialiser<?>>> REGISTRY_ID =
            ResourceKey.createRegistryKey(new ResourceLocation("computercraft", "turtle_upgrade_serialiser"));

    /** Host: the upgrade the data file with this id describes. */
    T fromJson(ResourceLocation upgradeId, JsonObject json);

    static ResourceKey<Registry<TurtleUpgradeSerialiser<?>>> registryId() {
        // CC makes its own registries, so this one exists before anything registers into it.
        RegistryManager.getRegistry(REGISTRY_ID);
        return REGISTRY_ID;
    }

    /** A serialiser that needs nothing from the file but the upgrade's id. */
    static <T extends AbstractTurtleUpgrade> TurtleUpgradeSerialiser<T> simple(Function<ResourceLocation, T> factory) {
        return (upgradeId, json) -> factory.apply(upgradeId);
    }
}
