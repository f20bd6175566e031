/*
 * Registers the two menu types under the ccexpand_peripherals namespace through a Forge
 * DeferredRegister. Both menu constructors call get() on these entries, so MENUS must be attached
 * to the mod event bus before any menu is built. IForgeMenuType.create uses each menu's (id,
 * inventory, buffer) constructor.
 */
package com.soldalin.ccexpand.container;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMenuTypes {

    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(ForgeRegistries.MENU_TYPES, "ccexpand_peripherals");

    public static final RegistryObject<MenuType<ArrayDriveMenu>> ARRAY_DRIVE =
        MENUS.register("array_drive",
            () -> IForgeMenuType.create(ArrayDriveMenu::new));

    public static final RegistryObject<MenuType<CustomComputerMenu>> CUSTOM_COMPUTER =
        MENUS.register("custom_computer",
            () -> IForgeMenuType.create(CustomComputerMenu::new));
}
