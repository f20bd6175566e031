/*
 * Exposes a group of hard-drive items held in an ItemStackHandler as one writable ComputerCraft
 * mount. Every file operation goes through getRaidMount. That method first checks that each drive
 * listed in internalIds is still present with the matching arrayId, and throws IOException if not.
 * It then creates a single save-directory mount on first use, sized to the sum of the drive
 * capacities, and caches it. getCapacity reports the same sum, but recomputes it on each call and
 * gives 0 while the group is incomplete.
 */
package com.soldalin.ccexpand.blockentity;

import com.soldalin.ccexpand.item.CustomHardDriveItem;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.filesystem.WritableMount;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.OpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 基于硬盘组的挂载实现
 * 直接复用 ComputerCraftAPI.createSaveDirMount 作为底层存储
 * 通过存档目录下的文件夹来模拟 RAID 0 聚合后的大容量硬盘
 */
public class ArrayMount implements WritableMount {
    private final MinecraftServer server;
    private final ItemStackHandler itemHandler;
    /**
     * Internal ids of the drives that make up this array; the array counts as complete when one
     * matching drive is found per entry.
     */
    private final List<String> internalIds;
    private final int arrayId;
    /**
     * Created on first use and then kept; its size is fixed at the capacity seen at that moment,
     * so later changes to the held drives do not resize it.
     */
    private WritableMount raidMount;

    public ArrayMount(MinecraftServer server, ItemStackHandler itemHandler, List<String> internalIds, int arrayId) {
        this.server = server;
        this.itemHandler = itemHandler;
        this.internalIds = internalIds;
        this.arrayId = arrayId;
    }

    /**
     * 检查硬盘组是否完整（所有硬盘都还在）
     */
    private boolean isComplete() {
        // Counts slots holding a CustomHardDriveItem whose raid id equals arrayId and whose
        // internal id is non-null and listed in internalIds. For example, internalIds [a, b] with
        // both drives present gives 2 == 2 and passes, while removing b gives 1 and fails. An
        // empty internalIds passes with no drives at all.
        int foundCount = 0;
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof CustomHardDriveItem) {
                int id = CustomHardDriveItem.getRaidId(stack);
                String internalId = CustomHardDriveItem.getRaidInternalId(stack);
                if (id == arrayId && internalId != null && internalIds.contains(internalId)) {
                    foundCount++;
                }
            }
        }
        return foundCount == internalIds.size();
    }

    private WritableMount getRaidMount() throws IOException {
        // Checked on every call, not only on creation, so pulling a drive after the mount exists
        // makes each later operation fail with IOException.
        if (!isComplete()) {
            throw new IOException("Array is incomplete");
        }
        if (raidMount == null) {
            // 计算总容量
            long totalCapacity = 0;
            // Uses the same slot filter as isComplete; two matching drives with capacity 1000000
            // each give a totalCapacity of 2000000.
            for (int i = 0; i < itemHandler.getSlots(); i++) {
                ItemStack stack = itemHandler.getStackInSlot(i);
                if (!stack.m_41619_() && stack.m_41720_() instanceof CustomHardDriveItem) {
                    int id = CustomHardDriveItem.getRaidId(stack);
                    String internalId = CustomHardDriveItem.getRaidInternalId(stack);
                    if (id == arrayId && internalId != null && internalIds.contains(internalId)) {
                        CustomHardDriveItem item = (CustomHardDriveItem) stack.m_41720_();
                        totalCapacity += item.getCapacity();
                    }
                }
            }
            // Each array id gets its own folder, e.g. arrayId 3 maps to
            // ccexpand_peripherals_raid/raid-3, so two ArrayMount objects with the same arrayId
            // share one folder.
            raidMount = ComputerCraftAPI.createSaveDirMount(server, "ccexpand_peripherals_raid/raid-" + arrayId, totalCapacity);
        }
        return raidMount;
    }

    @Override
    public void makeDirectory(@Nonnull String path) throws IOException {
        // Like every WritableMount method below, this forwards to getRaidMount, so it throws
        // IOException whenever the array is incomplete.
        getRaidMount().makeDirectory(path);
    }

    @Override
    public void delete(@Nonnull String path) throws IOException {
        getRaidMount().delete(path);
    }

    @Override
    public void rename(@Nonnull String from, @Nonnull String to) throws IOException {
        getRaidMount().rename(from, to);
    }

    @Override
    @Nonnull
    public SeekableByteChannel openFile(@Nonnull String path, @Nonnull Set<OpenOption> options) throws IOException {
        return getRaidMount().openFile(path, options);
    }

    /**
     * The deprecated open methods forward unchanged as well, so both open APIs reach the same
     * underlying files.
     */
    @Deprecated
    @Override
    @Nonnull
    public SeekableByteChannel openForWrite(@Nonnull String path) throws IOException {
        return getRaidMount().openForWrite(path);
    }

    @Deprecated
    @Override
    @Nonnull
    public SeekableByteChannel openForAppend(@Nonnull String path) throws IOException {
        return getRaidMount().openForAppend(path);
    }

    @Deprecated
    @Override
    @Nonnull
    public SeekableByteChannel openForRead(@Nonnull String path) throws IOException {
        return getRaidMount().openForRead(path);
    }

    @Override
    public long getRemainingSpace() throws IOException {
        return getRaidMount().getRemainingSpace();
    }

    @Override
    public boolean exists(@Nonnull String path) throws IOException {
        return getRaidMount().exists(path);
    }

    @Override
    public boolean isDirectory(@Nonnull String path) throws IOException {
        return getRaidMount().isDirectory(path);
    }

    @Override
    public void list(@Nonnull String path, @Nonnull List<String> contents) throws IOException {
        getRaidMount().list(path, contents);
    }

    @Override
    public long getSize(@Nonnull String path) throws IOException {
        return getRaidMount().getSize(path);
    }

    @Nonnull
    @Override
    public BasicFileAttributes getAttributes(@Nonnull String path) throws IOException {
        return getRaidMount().getAttributes(path);
    }

    public long getCapacity() {
        // Unlike getRaidMount, this recomputes the sum on every call, so it can differ from the
        // limit fixed when raidMount was created.
        if (!isComplete()) return 0;
        long total = 0;
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof CustomHardDriveItem) {
                int id = CustomHardDriveItem.getRaidId(stack);
                String internalId = CustomHardDriveItem.getRaidInternalId(stack);
                if (id == arrayId && internalId != null && internalIds.contains(internalId)) {
                    CustomHardDriveItem item = (CustomHardDriveItem) stack.m_41720_();
                    total += item.getCapacity();
                }
            }
        }
        return total;
    }
}
