/*
 * Turtle upgrade that uses the FFMPEG_API item as its stack; ModUpgrades builds it from an id
 * through its serialiser, and createPeripheral returns a new FFmpegApiPeripheral object each time
 * it is called for a turtle side.
 */
package com.soldalin.ccexpand.upgrade;

import com.soldalin.ccexpand.blockentity.FFmpegApiPeripheral;
import com.soldalin.ccexpand.item.ModItems;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.turtle.AbstractTurtleUpgrade;
import dan200.computercraft.api.turtle.ITurtleAccess;
import dan200.computercraft.api.turtle.TurtleSide;
import dan200.computercraft.api.turtle.TurtleUpgradeType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class FFmpegTurtleUpgrade extends AbstractTurtleUpgrade {

    public FFmpegTurtleUpgrade(ResourceLocation id) {
        // PERIPHERAL makes the upgrade attach as a peripheral on its side rather than act as a
        // tool.
        super(id, TurtleUpgradeType.PERIPHERAL, new ItemStack(ModItems.FFMPEG_API.get()));
    }

    @Nullable
    @Override
    public IPeripheral createPeripheral(ITurtleAccess turtle, TurtleSide side) {
        return new FFmpegApiPeripheral();
    }
}
