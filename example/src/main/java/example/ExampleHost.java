/*
 * Boots the mod the way its host would, then prints what it registered. boot points the loader at
 * a game directory, loads the mod for the client dist, builds a server on a world folder, adds one
 * player and has the client join. main runs boot before reading anything, so the registries, the
 * creative tab, the networking channel and Config are read only after the mod has loaded. print
 * lists a registry's keys, keeping only those in the mod's namespace.
 */
package example;

import com.soldalin.ccexpand.CCTAddon;
import com.soldalin.ccexpand.Config;
import com.soldalin.ccexpand.item.ModItems;
import com.soldalin.ccexpand.network.ModNetworking;

import dan200.computercraft.api.pocket.PocketUpgradeSerialiser;
import dan200.computercraft.api.turtle.TurtleUpgradeSerialiser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

/**
 * Plays the host's part: boots the mod the way Forge does, with a world folder and one player,
 * then prints what got registered and the loaded server config.
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    /** Boots the mod on the client dist, then a world in gameDir with one player who has joined it. */
    public static ServerPlayer boot(Path gameDir) throws Exception {
        // The game directory is set before the mod loads.
        FMLPaths.setGameDir(gameDir);
        ModLoader.loadMod(CCTAddon.class, Dist.CLIENT);
        // createDirectories makes saves/world and any missing parents, and returns the path the
        // server is built on.
        MinecraftServer server = new MinecraftServer(Files.createDirectories(gameDir.resolve("saves/world")));
        // A random UUID gives each run a new player.
        ServerPlayer player = new ServerPlayer(server.overworld(), UUID.randomUUID());
        server.m_6846_().addPlayer(player);
        // The client joins last, after the player is in the server.
        Minecraft.m_91087_().joinServer(server, player.m_20148_());
        return player;
    }

    public static void main(String[] args) throws Exception {
        // Each run gets a new temporary directory whose name starts with "ccexpand-example".
        boot(Files.createTempDirectory("ccexpand-example"));
        print("blocks", ForgeRegistries.BLOCKS);
        print("block entity types", ForgeRegistries.BLOCK_ENTITY_TYPES);
        print("items", ForgeRegistries.ITEMS);
        print("menus", ForgeRegistries.MENU_TYPES);
        print("pocket upgrade serialisers", RegistryManager.getRegistry(PocketUpgradeSerialiser.registryId()));
        print("turtle upgrade serialisers", RegistryManager.getRegistry(TurtleUpgradeSerialiser.registryId()));
        System.out.println("creative tab " + ModItems.CCEXPAND_TAB.getId() + ":");
        // Prints the registry key of the item in each stack the tab displays.
        for (ItemStack stack : ModItems.CCEXPAND_TAB.get().getDisplayItems()) {
            System.out.println("  " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        }
        // Only the simple class names of the registered message types are printed.
        System.out.println("network messages: " + ModNetworking.INSTANCE.getMessageTypes().stream()
                .map(Class::getSimpleName).toList());
        System.out.println("server config: maxScreenSize=" + Config.maxScreenSize + " maxVRAMSize=" + Config.maxVRAMSize
                + " gpuMaxWidth=" + Config.gpuMaxWidth + " gpuMaxHeight=" + Config.gpuMaxHeight
                + " gpuVRAMSize=" + Config.gpuVRAMSize + " ffmpegExecuteMaxOutputFiles=" + Config.ffmpegExecuteMaxOutputFiles
                + " ffmpegExecuteArgBlacklist=" + Config.ffmpegExecuteArgBlacklist);
    }

    /**
     * Prints the heading, then every key whose m_135827_() equals CCTAddon.MOD_ID, in the order
     * getKeys gives them.
     */
    private static void print(String what, IForgeRegistry<?> registry) {
        System.out.println(what + ":");
        registry.getKeys().stream()
                .filter(id -> id.m_135827_().equals(CCTAddon.MOD_ID))
                .forEach(id -> System.out.println("  " + id));
    }
}
