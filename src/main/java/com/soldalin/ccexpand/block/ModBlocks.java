/*
 * Holds the deferred register for this mod's blocks and one RegistryObject per block. The
 * suppliers only run when Forge fires the block registry event, so the register must be attached
 * to the mod event bus before then.
 */
package com.soldalin.ccexpand.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {

    /**
     * Every block here is registered under the "ccexpand_peripherals" namespace, for example
     * "ccexpand_peripherals:gpu".
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS,
            "ccexpand_peripherals");

    /**
     * Unlike the other blocks, the array drive gets its properties from here: hardness 2 plus
     * m_60999_.
     */
    public static final RegistryObject<ArrayDriveBlock> ARRAY_DRIVE = BLOCKS.register("array_drive", () -> new ArrayDriveBlock(
            BlockBehaviour.Properties.m_284310_().m_60978_(2f).m_60999_()));

    public static final RegistryObject<GPUBlock> GPU = BLOCKS.register("gpu", () -> new GPUBlock());

    public static final RegistryObject<MonitorBlock> MONITOR = BLOCKS.register("monitor", () -> new MonitorBlock());

    public static final RegistryObject<CustomComputerBlock> CUSTOM_COMPUTER = BLOCKS.register("custom_computer",
            () -> new CustomComputerBlock());

    public static final RegistryObject<FFmpegApiBlock> FFMPEG_API = BLOCKS.register("ffmpeg_api", FFmpegApiBlock::new);

}
