/*
 * Registers the mod's items and one creative tab through two Forge deferred registers under the
 * namespace "ccexpand_peripherals". Each item is built by a supplier that runs only when the item
 * registry fires, so block items look up their blocks from ModBlocks at that point rather than at
 * class load. The tab lists every item registered here, reading each through its RegistryObject,
 * so its contents can only be built after item registration is done.
 */
package com.soldalin.ccexpand.item;

import com.soldalin.ccexpand.block.ModBlocks;

import dan200.computercraft.shared.computer.items.ComputerItem;
import dan200.computercraft.shared.pocket.items.PocketComputerItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    
    /**
     * Entries exist only once a register has been attached to the mod event bus and has fired;
     * calling get() on a RegistryObject before that throws.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "ccexpand_peripherals");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
        DeferredRegister.create(Registries.f_279569_, "ccexpand_peripherals");
    
    /**
     * The three drive tiers share the same properties, m_41487_(1), and differ only in the int (1,
     * 2 or 4) and the material name passed to CustomHardDriveItem.
     */
    public static final RegistryObject<CustomHardDriveItem> IRON_HARD_DRIVE = ITEMS.register("iron_hard_drive",
        () -> new CustomHardDriveItem(new Item.Properties().m_41487_(1), 1, "iron"));
    
    public static final RegistryObject<CustomHardDriveItem> GOLD_HARD_DRIVE = ITEMS.register("gold_hard_drive",
        () -> new CustomHardDriveItem(new Item.Properties().m_41487_(1), 2, "gold"));
    
    public static final RegistryObject<CustomHardDriveItem> DIAMOND_HARD_DRIVE = ITEMS.register("diamond_hard_drive",
        () -> new CustomHardDriveItem(new Item.Properties().m_41487_(1), 4, "diamond"));
    
    public static final RegistryObject<ArrayDriveBlockItem> ARRAY_DRIVE = ITEMS.register("array_drive",
        () -> new ArrayDriveBlockItem(new Item.Properties()));
    
    /**
     * ModBlocks.GPU.get() sits inside the supplier so it runs during item registration, after
     * Forge has registered blocks; called at class load it would find no block yet.
     */
    public static final RegistryObject<BlockItem> GPU = ITEMS.register("gpu",
        () -> new BlockItem(ModBlocks.GPU.get(), new Item.Properties()));
    
    public static final RegistryObject<BlockItem> MONITOR = ITEMS.register("monitor",
        () -> new BlockItem(ModBlocks.MONITOR.get(), new Item.Properties()));
    
    public static final RegistryObject<ComputerItem> CUSTOM_COMPUTER = ITEMS.register("custom_computer",
        () -> new ComputerItem(ModBlocks.CUSTOM_COMPUTER.get(), new Item.Properties()));
    
    public static final RegistryObject<BlockItem> FFMPEG_API = ITEMS.register("ffmpeg_api",
        () -> new BlockItem(ModBlocks.FFMPEG_API.get(), new Item.Properties()));
    
    /**
     * The field is typed as PocketComputerItem but holds a CustomPocketComputerItem, so callers
     * see only the base type's methods without a cast.
     */
    public static final RegistryObject<PocketComputerItem> CUSTOM_POCKET_COMPUTER = ITEMS.register("custom_pocket_computer",
        () -> new CustomPocketComputerItem(new Item.Properties().m_41487_(1)));
    
    public static final RegistryObject<CreativeModeTab> CCEXPAND_TAB = CREATIVE_MODE_TABS.register("ccexpand_tab",
        () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.ccexpand_peripherals"))
            .m_257737_(() -> new ItemStack(IRON_HARD_DRIVE.get()))
            .m_257501_((parameters, output) -> {
                // Items appear in the tab in the order of these calls, drives first; a new item
                // shows in the tab only if it is added here too.
                output.m_246326_(IRON_HARD_DRIVE.get());
                output.m_246326_(GOLD_HARD_DRIVE.get());
                output.m_246326_(DIAMOND_HARD_DRIVE.get());
                output.m_246326_(ARRAY_DRIVE.get());
                output.m_246326_(GPU.get());
                output.m_246326_(MONITOR.get());
                output.m_246326_(CUSTOM_COMPUTER.get());
                output.m_246326_(FFMPEG_API.get());
                output.m_246326_(CUSTOM_POCKET_COMPUTER.get());
            })
            .m_257652_());
    
    public static void addCreative(BuildCreativeModeTabContentsEvent event) {
    }
}
