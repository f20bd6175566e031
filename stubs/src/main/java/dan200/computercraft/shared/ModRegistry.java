/** Stand-in for CC: Tweaked's ModRegistry (not the real program): the registered things of its own the mod uses. */
package dan200.computercraft.shared;

import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import dan200.computercraft.shared.network.container.ComputerContainerData;
import dan200.computercraft.shared.platform.RegistryEntry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;

public final class ModRegistry {
    private ModRegistry() {
    }

    public static final class Menus {
        private static final MenuType<ComputerMenuWithoutInventory> COMPUTER_TYPE = IForgeMenuType.create(
                (id, inventory, data) -> new ComputerMenuWithoutInventory(id, inventory, new ComputerContainerData(data)));

        /** The menu of a computer without an inventory; its client side reads ComputerContainerData. */
        public static final RegistryEntry<MenuType<ComputerMenuWithoutInventory>> COMPUTER = new RegistryEntry<>() {
            @Override
            public MenuType<ComputerMenuWithoutInventory> get() {
                return COMPUTER_TYPE;
            }

            @Override
            public ResourceLocation id() {
                return new ResourceLocation("computercraft", "computer");
            }
        };

        private Menus() {
        }
    }
}
