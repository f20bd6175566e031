/*
 * Forge mod entry point. Constructing it once at mod load wires the config specs, the event
 * listeners and the deferred registries onto the mod event bus. The config files are registered
 * before the config-load listener is added. The registries are attached during construction,
 * before the bus fires its registry events. Network registration waits until common setup.
 */
package com.soldalin.ccexpand;

import com.soldalin.ccexpand.block.ModBlocks;
import com.soldalin.ccexpand.blockentity.ModBlockEntities;
import com.soldalin.ccexpand.container.ModMenuTypes;
import com.soldalin.ccexpand.gpu.font.FontManager;
import com.soldalin.ccexpand.item.ModItems;
import com.soldalin.ccexpand.network.ModNetworking;
import com.soldalin.ccexpand.upgrade.ModUpgrades;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(CCTAddon.MOD_ID)
public class CCTAddon {
    public static final String MOD_ID = "ccexpand_peripherals";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public CCTAddon() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        // Runs first in the constructor, before any config is registered or any bus event fires.
        FontManager.init();
        
        // 注册通用配置文件
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.commonSpec);
        // 注册服务端配置文件
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, Config.serverSpec);
        // This listener receives both common and server config events; Config.load keeps only the
        // server ones.
        bus.addListener(this::onConfigLoad);
        bus.addListener(this::commonSetup);
        // Register the Deferred Register to the mod event bus so blocks get registered
        ModItems.ITEMS.register(bus);
        ModItems.CREATIVE_MODE_TABS.register(bus);
        ModBlocks.BLOCKS.register(bus);
        ModBlockEntities.BLOCK_ENTITIES.register(bus);
        ModMenuTypes.MENUS.register(bus);
        ModUpgrades.register(bus);
        bus.addListener(ModItems::addCreative);

        LOGGER.info("CCExpand peripherals loaded!");
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers registration to the main thread, because common setup handlers can
        // run in parallel across mods.
        event.enqueueWork(ModNetworking::register);
    }
    
    private void onConfigLoad(final ModConfigEvent event) {
        Config.load(event.getConfig());
    }
}
