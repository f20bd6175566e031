/** Stand-in for Forge's ModLoader (not the real program): the host's entry that loads a mod the way Forge does. */
package net.minecraftforge.fml;

import dan200.computercraft.api.client.turtle.RegisterTurtleModellersEvent;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

public final class ModLoader {
    private static IEventBus modBus;
    private static RegisterColorHandlersEvent.Item colors;
    private static RegisterTurtleModellersEvent turtleModellers;

    private ModLoader() {
    }

    /**
     * Constructs the @Mod class, registers its @Mod.EventBusSubscriber classes for the dist, then
     * posts registration, creative tabs, config loading, common setup and (CLIENT) client setup,
     * item colours and turtle modellers. A mod's static state is made once, so later calls do nothing.
     */
    public static synchronized void loadMod(Class<?> modClass, Dist dist) {
        if (modBus != null) {
            return;
        }
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass.getName() + " is not annotated with @Mod");
        }
        modBus = new EventBus();
        construct(modClass);
        for (Class<?> subscriber : findSubscribers(modClass, mod.value())) {
            Mod.EventBusSubscriber target = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (Arrays.asList(target.value()).contains(dist)) {
                (target.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
            }
        }

        List<ResourceKey<? extends Registry<?>>> registries = new ArrayList<>(RegistryManager.getRegistryKeys());
        registries.sort(Comparator.comparingInt(ModLoader::registrationRank));
        for (ResourceKey<? extends Registry<?>> key : registries) {
            modBus.post(new RegisterEvent(key));
        }
        IForgeRegistry<CreativeModeTab> tabs = RegistryManager.getRegistry(Registries.f_279569_);
        for (ResourceLocation id : tabs.getKeys()) {
            modBus.post(new BuildCreativeModeTabContentsEvent(tabs.getValue(id)));
        }
        for (ModConfig config : ModLoadingContext.get().configs) {
            modBus.post(new ModConfigEvent.Loading(config));
        }

        // Forge dispatches setup events to mods in parallel and runs the queued work afterwards on
        // the main thread; here the event is posted and its work is run on the calling thread.
        FMLCommonSetupEvent commonSetup = new FMLCommonSetupEvent();
        modBus.post(commonSetup);
        commonSetup.runEnqueuedWork();
        if (dist == Dist.CLIENT) {
            FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
            modBus.post(clientSetup);
            clientSetup.runEnqueuedWork();
            colors = new RegisterColorHandlersEvent.Item();
            modBus.post(colors);
            turtleModellers = new RegisterTurtleModellersEvent();
            modBus.post(turtleModellers);
        }
    }

    /** Blocks first, then items (which refer to blocks), then the rest in the order they appeared. */
    private static int registrationRank(ResourceKey<? extends Registry<?>> key) {
        if (key.equals(ForgeRegistries.BLOCKS.getRegistryKey())) {
            return 0;
        }
        return key.equals(ForgeRegistries.ITEMS.getRegistryKey()) ? 1 : 2;
    }

    private static void construct(Class<?> modClass) {
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    /** The @Mod.EventBusSubscriber classes of the mod's package, read from its code location (folder or jar). */
    private static List<Class<?>> findSubscribers(Class<?> modClass, String modId) {
        String prefix = modClass.getPackageName().replace('.', '/') + "/";
        List<String> entries = new ArrayList<>();
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root.resolve(prefix))) {
                    files.map(file -> root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), "/"))
                            .forEach(entries::add);
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(JarEntry::getName).forEach(entries::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the code of " + modClass.getName(), e);
        }

        List<Class<?>> subscribers = new ArrayList<>();
        entries.stream().filter(name -> name.startsWith(prefix) && name.endsWith(".class")).sorted().forEach(name -> {
            Class<?> type;
            try {
                type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, modClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Mod.EventBusSubscriber target = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (target != null && (target.modid().isEmpty() || target.modid().equals(modId))) {
                subscribers.add(type);
            }
        });
        return subscribers;
    }

    /** Host side: the mod's event bus. */
    public static IEventBus modBus() {
        return modBus;
    }

    /** Host side: posts ModConfigEvent.Reloading for the mod's configs of that type (set values first). */
    public static void reloadConfig(ModConfig.Type type) {
        for (ModConfig config : ModLoadingContext.get().configs) {
            if (config.getType() == type) {
                modBus.post(new ModConfigEvent.Reloading(config));
            }
        }
    }

    /** Host side: the item colour handlers registered during client loading. */
    public static RegisterColorHandlersEvent.Item colors() {
        return colors;
    }

    /** Host side: CC's turtle modeller registration event as the mod filled it. */
    public static RegisterTurtleModellersEvent turtleModellers() {
        return turtleModellers;
    }
}
