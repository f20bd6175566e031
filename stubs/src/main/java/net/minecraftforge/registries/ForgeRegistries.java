/** Stand-in for Forge's ForgeRegistries (not the real program): the game registries the mod fills. */
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Holds four registries, each fetched from RegistryManager by its vanilla key; Forge's
 * ForgeRegistries has many more.
 */
public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS =
            RegistryManager.getRegistry(ResourceKey.<Block>createRegistryKey(new ResourceLocation("minecraft", "block")));
    public static final IForgeRegistry<Item> ITEMS =
            RegistryManager.getRegistry(ResourceKey.<Item>createRegistryKey(new ResourceLocation("minecraft", "item")));
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = RegistryManager.getRegistry(
            ResourceKey.<BlockEntityType<?>>createRegistryKey(new ResourceLocation("minecraft", "block_entity_type")));
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES =
            RegistryManager.getRegistry(ResourceKey.<MenuType<?>>createRegistryKey(new ResourceLocation("minecraft", "menu")));

    private ForgeRegistries() {
    }
}
