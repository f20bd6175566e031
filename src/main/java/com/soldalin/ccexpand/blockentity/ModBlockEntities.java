/*
 * Declares the mod's block entity types through a DeferredRegister under the ccexpand_peripherals
 * namespace, each bound to a single block from ModBlocks. The types are built only when the
 * register fires, so none of these RegistryObject fields can be resolved before then.
 */
package com.soldalin.ccexpand.blockentity;

import com.soldalin.ccexpand.block.ModBlocks;
import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;
import com.soldalin.ccexpand.block.entity.GPUBlockEntity;
import com.soldalin.ccexpand.block.entity.MonitorBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlockEntities {
    /**
     * Entries take effect only once this register is attached to an event bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = 
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "ccexpand_peripherals");

    public static final RegistryObject<BlockEntityType<ArrayDriveBlockEntity>> ARRAY_DRIVE = 
            BLOCK_ENTITIES.register("array_drive", 
                    () -> BlockEntityType.Builder.m_155273_(ArrayDriveBlockEntity::new, ModBlocks.ARRAY_DRIVE.get())
                            .m_58966_(null));

    /**
     * The factory reads ModBlockEntities.GPU.get() only when a block entity is created, which is
     * after registration, so the type can pass itself to the constructor. MONITOR and
     * CUSTOM_COMPUTER follow the same pattern, while ARRAY_DRIVE and FFMPEG_API use plain
     * constructor references.
     */
    public static final RegistryObject<BlockEntityType<GPUBlockEntity>> GPU = 
            BLOCK_ENTITIES.register("gpu", 
                    () -> BlockEntityType.Builder.m_155273_((pos, state) -> new GPUBlockEntity(ModBlockEntities.GPU.get(), pos, state), ModBlocks.GPU.get())
                            .m_58966_(null));

    public static final RegistryObject<BlockEntityType<MonitorBlockEntity>> MONITOR = 
            BLOCK_ENTITIES.register("monitor", 
                    () -> BlockEntityType.Builder.m_155273_((pos, state) -> new MonitorBlockEntity(ModBlockEntities.MONITOR.get(), pos, state), ModBlocks.MONITOR.get())
                            .m_58966_(null));

    public static final RegistryObject<BlockEntityType<CustomComputerBlockEntity>> CUSTOM_COMPUTER = 
            BLOCK_ENTITIES.register("custom_computer", 
                    () -> BlockEntityType.Builder.m_155273_((pos, state) -> new CustomComputerBlockEntity(ModBlockEntities.CUSTOM_COMPUTER.get(), pos, state), ModBlocks.CUSTOM_COMPUTER.get())
                            .m_58966_(null));

    public static final RegistryObject<BlockEntityType<FFmpegApiBlockEntity>> FFMPEG_API = 
            BLOCK_ENTITIES.register("ffmpeg_api", 
                    () -> BlockEntityType.Builder.m_155273_(FFmpegApiBlockEntity::new, ModBlocks.FFMPEG_API.get())
                            .m_58966_(null));
}
