/*
 * Checks what booting the mod leaves behind: how many entries it adds to four registries, the
 * order of items in its creative tab, the ffmpeg_api upgrade for pocket computers and turtles with
 * a model file for every turtle side, and the order of network message types. A second test checks
 * that only a SERVER config reload copies server values into Config's static fields.
 */
package com.soldalin.ccexpand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.soldalin.ccexpand.item.ModItems;
import com.soldalin.ccexpand.network.ChunkedImageDataPacket;
import com.soldalin.ccexpand.network.ComputerEventPacket;
import com.soldalin.ccexpand.network.ImageDataSyncPacket;
import com.soldalin.ccexpand.network.ModNetworking;
import com.soldalin.ccexpand.network.OpenPocketComputerScreenPacket;
import com.soldalin.ccexpand.network.PocketComputerEventPacket;
import com.soldalin.ccexpand.network.PocketHoldSubscriptionPacket;
import com.soldalin.ccexpand.network.PocketImageDataPacket;

import com.soldalin.ccexpand.upgrade.ModUpgrades;

import dan200.computercraft.api.client.turtle.TurtleUpgradeModeller;
import dan200.computercraft.api.pocket.PocketUpgradeSerialiser;
import dan200.computercraft.api.turtle.TurtleSide;
import dan200.computercraft.api.turtle.TurtleUpgradeSerialiser;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

import org.junit.jupiter.api.Test;

class ModLoadTest {
    static {
        // Touching TestWorld runs its static boot first, so the registries are filled before any
        // test here reads them.
        TestWorld.level();
    }

    /**
     * Counts the keys whose m_135827_ part equals CCTAddon.MOD_ID, so entries from other mods in
     * the same registry are not counted.
     */
    private static long ours(IForgeRegistry<?> registry) {
        return registry.getKeys().stream().filter(id -> id.m_135827_().equals(CCTAddon.MOD_ID)).count();
    }

    @Test
    void startRegistersEverything() {
        assertEquals(5, ours(ForgeRegistries.BLOCKS));
        assertEquals(5, ours(ForgeRegistries.BLOCK_ENTITY_TYPES));
        assertEquals(9, ours(ForgeRegistries.ITEMS));
        assertEquals(2, ours(ForgeRegistries.MENU_TYPES));

        List<String> tab = ModItems.CCEXPAND_TAB.get().getDisplayItems().stream()
                .map(ItemStack::m_41720_).map(item -> ForgeRegistries.ITEMS.getKey(item).m_135815_()).toList();
        // List equality checks order as well as membership, so moving an item within the tab fails
        // this assertion.
        assertEquals(List.of("iron_hard_drive", "gold_hard_drive", "diamond_hard_drive", "array_drive", "gpu",
                "monitor", "custom_computer", "ffmpeg_api", "custom_pocket_computer"), tab);

        ResourceLocation upgrade = new ResourceLocation(CCTAddon.MOD_ID, "ffmpeg_api");
        assertNotNull(RegistryManager.getRegistry(PocketUpgradeSerialiser.registryId()).getValue(upgrade));
        assertNotNull(RegistryManager.getRegistry(TurtleUpgradeSerialiser.registryId()).getValue(upgrade));
        TurtleUpgradeModeller<?> modeller = ModLoader.turtleModellers().getModeller(ModUpgrades.FFMPEG_TURTLE.get());
        for (TurtleSide side : TurtleSide.values()) {
            ResourceLocation model = modeller.getModel(side);
            // Each side's model path is block/turtle_ffmpeg_ followed by the side name in lower
            // case, so LEFT gives block/turtle_ffmpeg_left.
            assertEquals("block/turtle_ffmpeg_" + side.name().toLowerCase(), model.m_135815_());
            // The model must also exist as a JSON file on the test classpath, under /assets/
            // followed by the location's two parts.
            assertNotNull(getClass().getResource("/assets/" + model.m_135827_() + "/models/" + model.m_135815_() + ".json"));
        }

        // Compared as an ordered list, so the order in which the message types are registered is
        // part of the check.
        assertEquals(List.of(ImageDataSyncPacket.class, ComputerEventPacket.class, ChunkedImageDataPacket.class,
                OpenPocketComputerScreenPacket.class, PocketImageDataPacket.class, PocketComputerEventPacket.class,
                PocketHoldSubscriptionPacket.class), ModNetworking.INSTANCE.getMessageTypes());
    }

    @Test
    void serverConfigEventReachesConfigAndCommonChangesNothing() {
        assertEquals(512, Config.gpuMaxWidth);
        // Setting the spec value alone leaves Config.gpuMaxWidth at 512 until a SERVER reload
        // copies it across, as the assertions below show.
        Config.SERVER.gpuMaxWidth.set(1024);
        Config.SERVER.ffmpegExecuteArgBlacklist.set(List.of("-f"));
        try {
            ModLoader.reloadConfig(ModConfig.Type.COMMON);
            assertEquals(512, Config.gpuMaxWidth);
            ModLoader.reloadConfig(ModConfig.Type.SERVER);
            assertEquals(1024, Config.gpuMaxWidth);
            assertEquals(List.of("-f"), Config.ffmpegExecuteArgBlacklist);
        } finally {
            Config.SERVER.gpuMaxWidth.set(null);
            Config.SERVER.ffmpegExecuteArgBlacklist.set(null);
            ModLoader.reloadConfig(ModConfig.Type.SERVER);
        }
    }
}
