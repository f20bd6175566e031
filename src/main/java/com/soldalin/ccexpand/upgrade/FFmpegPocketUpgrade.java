/*
 * Pocket computer upgrade whose item stack is the FFMPEG_API item; ModUpgrades builds it from an
 * id through its serialiser, and each createPeripheral call returns a new FFmpegApiPeripheral
 * object for that pocket computer.
 */
package com.soldalin.ccexpand.upgrade;

import com.soldalin.ccexpand.blockentity.FFmpegApiPeripheral;
import com.soldalin.ccexpand.item.ModItems;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.pocket.AbstractPocketUpgrade;
import dan200.computercraft.api.pocket.IPocketAccess;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class FFmpegPocketUpgrade extends AbstractPocketUpgrade {

    public FFmpegPocketUpgrade(ResourceLocation id) {
        super(id, new ItemStack(ModItems.FFMPEG_API.get()));
    }

    @Nullable
    @Override
    public IPeripheral createPeripheral(IPocketAccess access) {
        return new FFmpegApiPeripheral();
    }
}
