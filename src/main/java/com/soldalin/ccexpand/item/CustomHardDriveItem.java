/*
 * ComputerCraft media item for a hard drive with a fixed byte capacity. Its identity lives in the
 * stack's NBT: either a numbered drive id, or a RAID id plus an optional internal id.
 * createDataMount assigns the drive id on first use and mounts a save directory for that id,
 * limited to the capacity. It returns no mount for drives that carry a RAID id. The tooltip shows
 * the capacity and then either the RAID fields or the drive id, and the label is stored as the
 * stack's custom name.
 */
package com.soldalin.ccexpand.item;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.filesystem.Mount;
import dan200.computercraft.api.media.IMedia;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CustomHardDriveItem extends Item implements IMedia {

    private static final String NBT_ID = "HardDriveId";
    private static final String NBT_RAID_ID = "RaidId";
    private static final String NBT_RAID_INTERNAL_ID = "RaidInternalId";

    private final int capacity;
    private final String tierName;

    public CustomHardDriveItem(Properties properties, int capacityMB, String tierName) {
        super(properties);
        // Capacity is held in bytes as an int: 64 MB gives 67,108,864. capacityMB must stay below
        // 2048, or the product overflows.
        this.capacity = capacityMB * 1024 * 1024;
        this.tierName = tierName;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        // Converts back to megabytes for display, so 67,108,864 shows as 64.
        int capacityMB = this.capacity / (1024 * 1024);
        tooltip.add(Component.m_237110_("item.ccexpand_peripherals.hard_drive.capacity", capacityMB)
                .m_130940_(ChatFormatting.GRAY));

        // A RAID member shows its RAID id and internal id and never shows the plain drive id.
        int raidId = getRaidId(stack);
        if (raidId >= 0) {
            tooltip.add(Component.m_237110_("item.ccexpand_peripherals.hard_drive.raid_id", raidId)
                    .m_130940_(ChatFormatting.GOLD));

            String internalId = getRaidInternalId(stack);
            if (internalId != null && !internalId.isEmpty()) {
                tooltip.add(Component.m_237110_("item.ccexpand_peripherals.hard_drive.internal_id", internalId)
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        } else {
            int id = getHardDriveID(stack);
            if (id >= 0) {
                tooltip.add(Component.m_237110_("item.ccexpand_peripherals.hard_drive.id", id)
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
        }
    }

    @Nullable
    @Override
    public String getLabel(ItemStack stack) {
        return stack.m_41788_() ? stack.m_41786_().getString() : null;
    }

    @Override
    public boolean setLabel(ItemStack stack, @Nullable String label) {
        // A null label clears the custom name through m_41787_. Both branches report success.
        if (label != null) {
            stack.m_41714_(Component.m_237113_(label));
        } else {
            stack.m_41787_();
        }
        return true;
    }

    @Nullable
    @Override
    public Mount createDataMount(ItemStack stack, ServerLevel level) {
        // RAID members get no individual mount.
        if (getRaidId(stack) >= 0) {
            return null;
        }

        int id = getHardDriveID(stack);
        // The first mount allocates a fresh numbered directory and stores its id on the stack, so
        // later calls reuse the same directory. If 3 is allocated, the mount is
        // ccexpand_peripherals_hdd/3.
        if (id < 0) {
            id = ComputerCraftAPI.createUniqueNumberedSaveDir(level.m_7654_(), "ccexpand_peripherals_hdd");
            setHardDriveID(stack, id);
        }
        return ComputerCraftAPI.createSaveDirMount(level.m_7654_(), "ccexpand_peripherals_hdd/" + id, this.capacity);
    }

    public static int getHardDriveID(ItemStack stack) {
        CompoundTag nbt = stack.m_41783_();
        // Returns -1 when the stack has no tag or no id key; callers treat that as unassigned.
        return (nbt != null && nbt.m_128441_(NBT_ID)) ? nbt.m_128451_(NBT_ID) : -1;
    }

    public static void setHardDriveID(ItemStack stack, int id) {
        // A negative id removes the key instead of storing it. Clearing only reads the existing
        // tag and does nothing when there is none.
        if (id >= 0) {
            stack.m_41784_().m_128405_(NBT_ID, id);
        } else {
            CompoundTag nbt = stack.m_41783_();
            if (nbt != null) nbt.m_128473_(NBT_ID);
        }
    }

    public static int getRaidId(ItemStack stack) {
        CompoundTag nbt = stack.m_41783_();
        return (nbt != null && nbt.m_128441_(NBT_RAID_ID)) ? nbt.m_128451_(NBT_RAID_ID) : -1;
    }

    public static void setRaidId(ItemStack stack, int raidId) {
        // Same rule as setHardDriveID: a negative value erases the RAID key.
        if (raidId >= 0) {
            stack.m_41784_().m_128405_(NBT_RAID_ID, raidId);
        } else {
            CompoundTag nbt = stack.m_41783_();
            if (nbt != null) nbt.m_128473_(NBT_RAID_ID);
        }
    }

    public static String getRaidInternalId(ItemStack stack) {
        CompoundTag nbt = stack.m_41783_();
        // Null, not an empty string, means no internal id.
        return (nbt != null && nbt.m_128441_(NBT_RAID_INTERNAL_ID)) ? nbt.m_128461_(NBT_RAID_INTERNAL_ID) : null;
    }

    public static void setRaidInternalId(ItemStack stack, String internalId) {
        // Null and empty strings both remove the key, so no empty value is ever written here.
        if (internalId != null && !internalId.isEmpty()) {
            stack.m_41784_().m_128359_(NBT_RAID_INTERNAL_ID, internalId);
        } else {
            CompoundTag nbt = stack.m_41783_();
            if (nbt != null) nbt.m_128473_(NBT_RAID_INTERNAL_ID);
        }
    }

    public int getCapacity() { return this.capacity; }
    public String getTierName() { return this.tierName; }
}
