/*
 * Keeps four hard-drive slots and groups the drives in them into numbered arrays that computers
 * can mount as one writable disk. The item handler holds the drives and the arrays map records
 * each local array id with its members' internal ids. Each drive also carries its own raid id and
 * internal id tags, and RaidIdManager keeps the ids registered across the whole world. createArray
 * tags drives and registers them, removeArray clears both, and rebuildArray takes back a
 * registered array whose drives were put into these slots. Every slot change makes the shared
 * peripheral recheck each computer's mounts, and m_183515_ and m_142466_ carry inventory, arrays
 * and next id across saves.
 */
package com.soldalin.ccexpand.blockentity;

import com.soldalin.ccexpand.CCTAddon;
import com.soldalin.ccexpand.container.ArrayDriveMenu;
import com.soldalin.ccexpand.item.CustomHardDriveItem;
import com.soldalin.ccexpand.util.RaidIdManager;

import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.Capabilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayDriveBlockEntity extends BlockEntity implements MenuProvider {
    public static final int SLOT_COUNT = 4;
    
    /**
     * Four slots whose only insertion rule is the drive type below, and every content change runs
     * the hook in onContentsChanged.
     */
    private final ItemStackHandler itemHandler = new ItemStackHandler(SLOT_COUNT) {
        @Override
        protected void onContentsChanged(int slot) {
            ArrayDriveBlockEntity.this.m_6596_();
            // A drive that left a slot can break a mounted array, so its mounts are checked.
            lazyPeripheral.ifPresent(peripheral -> ((ArrayDrivePeripheral) peripheral).checkAttachedComputers());
        }
        
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            // Only the item type is tested, so a drive already tagged with some raid id is
            // accepted too.
            return stack.m_41720_() instanceof CustomHardDriveItem;
        }
    };
    
    private final LazyOptional<IItemHandler> lazyItemHandler = LazyOptional.of(() -> itemHandler);
    /**
     * LazyOptional builds the peripheral on first request and hands that same instance to every
     * caller, so the computers list it keeps is the one that slot changes recheck.
     */
    private final LazyOptional<IPeripheral> lazyPeripheral = LazyOptional.of(() -> new ArrayDrivePeripheral(this));
    
    /**
     * Local array id to its members' internal ids in slot order; a drive belongs to an array when
     * its raid id tag equals the key and its internal id is in the list.
     */
    private final Map<Integer, List<String>> arrays = new HashMap<>();
    /**
     * Candidate for the next id; createArray skips past ids registered anywhere in the world, and
     * rebuildArray moves it past restored ids.
     */
    private int nextArrayId = 0;
    
    public ArrayDriveBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ARRAY_DRIVE.get(), pos, state);
    }
    
    @Override
    public @NotNull Component m_5446_() {
        return Component.m_237115_("block.ccexpand_peripherals.array_drive");
    }
    
    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, @NotNull Inventory playerInventory, @NotNull Player player) {
        return new ArrayDriveMenu(containerId, playerInventory, this);
    }
    
    /**
     * Complete means the slots hold exactly the listed members, tagged with this array id; an
     * unknown id or an empty member list is never complete.
     */
    public boolean isArrayComplete(int arrayId) {
        List<String> internalIds = arrays.get(arrayId);
        if (internalIds == null || internalIds.isEmpty()) {
            return false;
        }
        
        Set<String> foundIds = new HashSet<>();
        
        for (int i = 0; i < SLOT_COUNT; i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof CustomHardDriveItem) {
                int raidId = CustomHardDriveItem.getRaidId(stack);
                String internalId = CustomHardDriveItem.getRaidInternalId(stack);
                // Drives with the same internal id land in a set, so a copy counts once.
                if (raidId == arrayId && internalId != null && !internalId.isEmpty()) {
                    foundIds.add(internalId);
                }
            }
        }
        
        // Both count and membership must match: members [a,b] with slots tagged a and b gives
        // true, but a third drive tagged with this id and internal id c makes the size 3 and the
        // result false.
        return foundIds.size() == internalIds.size() && foundIds.containsAll(internalIds);
    }
    
    /**
     * True for any raid id, even one this block has no array for, which makes createArray refuse
     * drives still claimed by another array.
     */
    private boolean isSlotInArray(int slot) {
        ItemStack stack = itemHandler.getStackInSlot(slot);
        if (stack.m_41619_() || !(stack.m_41720_() instanceof CustomHardDriveItem)) {
            return false;
        }
        int raidId = CustomHardDriveItem.getRaidId(stack);
        return raidId >= 0;
    }
    
    /**
     * Builds one map per slot, always four, numbered from 1 for Lua; an empty slot or a non-drive
     * only reports present as false.
     */
    public List<Map<String, Object>> getDriveInfo() {
        List<Map<String, Object>> info = new ArrayList<>();
        
        for (int i = 0; i < SLOT_COUNT; i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            Map<String, Object> driveData = new HashMap<>();
            driveData.put("slot", i + 1);
            
            if (!stack.m_41619_() && stack.m_41720_() instanceof CustomHardDriveItem drive) {
                driveData.put("present", true);
                // Integer division, so any remainder below 1024*1024 is dropped.
                driveData.put("capacity", drive.getCapacity() / (1024 * 1024));
                driveData.put("tier", drive.getTierName());
                int raidId = CustomHardDriveItem.getRaidId(stack);
                // A tagged drive reports its raid id and internal id instead of its standalone id,
                // which createArray has set to -1.
                if (raidId >= 0) {
                    driveData.put("raidId", raidId);
                    driveData.put("internalId", CustomHardDriveItem.getRaidInternalId(stack));
                } else {
                    driveData.put("id", CustomHardDriveItem.getHardDriveID(stack));
                }
                driveData.put("inArray", isSlotInArray(i));
            } else {
                driveData.put("present", false);
            }
            
            info.add(driveData);
        }
        
        return info;
    }
    
    /**
     * Describes each known array with its members, completeness and the summed capacity of those
     * members now in the slots.
     */
    public List<Map<String, Object>> getArrayInfo() {
        List<Map<String, Object>> info = new ArrayList<>();
        
        for (Map.Entry<Integer, List<String>> entry : arrays.entrySet()) {
            Map<String, Object> arrayData = new HashMap<>();
            int arrayId = entry.getKey();
            arrayData.put("id", arrayId);
            
            List<String> internalIds = entry.getValue();
            arrayData.put("members", internalIds);
            
            boolean complete = isArrayComplete(arrayId);
            arrayData.put("complete", complete);
            
            long totalCapacity = 0;
            for (int i = 0; i < SLOT_COUNT; i++) {
                ItemStack stack = itemHandler.getStackInSlot(i);
                if (!stack.m_41619_() && stack.m_41720_() instanceof CustomHardDriveItem) {
                    int raidId = CustomHardDriveItem.getRaidId(stack);
                    String internalId = CustomHardDriveItem.getRaidInternalId(stack);
                    // Only listed members carrying this array's id are summed, so a partly present
                    // array reports just the drives that are there.
                    if (raidId == arrayId && internalId != null && internalIds.contains(internalId)) {
                        CustomHardDriveItem drive = (CustomHardDriveItem) stack.m_41720_();
                        totalCapacity += drive.getCapacity();
                    }
                }
            }
            // Summed first and divided once, so the truncation happens only on the total.
            arrayData.put("totalCapacity", totalCapacity / (1024 * 1024));
            
            info.add(arrayData);
        }
        
        return info;
    }
    
    /**
     * Takes 0-based slot indices and returns the new array id. It returns -1 if the list is empty,
     * longer than four or names a slot twice, or a slot is out of range, empty, not a drive or
     * already tagged with a raid id. It also returns -1 if four arrays already exist.
     */
    public int createArray(List<Integer> slots) {
        // The set comparison catches a repeated slot: [0,0] gives a set of one against a list of
        // two.
        if (slots.isEmpty() || slots.size() > SLOT_COUNT || new HashSet<>(slots).size() != slots.size()) {
            return -1;
        }
        
        for (int slot : slots) {
            if (slot < 0 || slot >= SLOT_COUNT) {
                return -1;
            }
            if (isSlotInArray(slot)) {
                return -1;
            }
            ItemStack stack = itemHandler.getStackInSlot(slot);
            if (stack.m_41619_() || !(stack.m_41720_() instanceof CustomHardDriveItem)) {
                return -1;
            }
        }
        
        // The per-block limit is checked after the slot checks; any rejection returns before
        // anything is changed.
        if (arrays.size() >= SLOT_COUNT) {
            return -1;
        }
        
        // Array ids are shared by every array drive of the world, so ids registered by another one
        // are skipped.
        if (f_58857_ != null && f_58857_.m_7654_() != null) {
            // Relies on the registry: an id taken by another block is stepped over, e.g. taken
            // {0,1} moves the counter from 0 to 2.
            Set<Integer> taken = RaidIdManager.getAllArrayIds(f_58857_.m_7654_());
            while (taken.contains(nextArrayId)) {
                nextArrayId++;
            }
        }
        // The post-increment hands out the free id and leaves the counter one past it.
        int arrayId = nextArrayId++;
        List<String> internalIds = new ArrayList<>();
        
        if (f_58857_ != null && f_58857_.m_7654_() != null) {
            for (int slot : slots) {
                ItemStack stack = itemHandler.getStackInSlot(slot);
                if (stack.m_41720_() instanceof CustomHardDriveItem) {
                    // A drive joining an array loses its standalone data
                    int oldId = CustomHardDriveItem.getHardDriveID(stack);
                    // A negative id means the drive has no standalone data to delete.
                    if (oldId >= 0) {
                        deleteHardDriveData(f_58857_.m_7654_(), "ccexpand_peripherals_hdd/" + oldId);
                    }
                    
                    // The standalone id is reset because its data was just deleted and the drive
                    // is now known only by its raid tags.
                    CustomHardDriveItem.setHardDriveID(stack, -1);
                    String internalId = RaidIdManager.generateInternalId();
                    CustomHardDriveItem.setRaidId(stack, arrayId);
                    CustomHardDriveItem.setRaidInternalId(stack, internalId);
                    internalIds.add(internalId);
                }
            }
            // The registry gets the same id and member list as the local map, which is what
            // rebuildArray later compares against.
            RaidIdManager.registerArray(f_58857_.m_7654_(), arrayId, internalIds);
        }
        
        // Without a server the member list stays empty, so isArrayComplete reports this array as
        // incomplete.
        arrays.put(arrayId, internalIds);
        m_6596_();
        return arrayId;
    }
    
    public boolean removeArray(int arrayId) {
        // Removing from the map decides the result: an unknown id returns false and touches
        // nothing.
        List<String> internalIds = arrays.remove(arrayId);
        if (internalIds != null) {
            if (f_58857_ != null && f_58857_.m_7654_() != null) {
                // The array's data folder is deleted first, so its files are gone even when some
                // members are not in the slots.
                deleteHardDriveData(f_58857_.m_7654_(), "ccexpand_peripherals_raid/raid-" + arrayId);
                RaidIdManager.removeArray(f_58857_.m_7654_(), arrayId);
                
                // Only drives now in the slots lose their tags; members held elsewhere keep this
                // array id.
                for (int i = 0; i < SLOT_COUNT; i++) {
                    ItemStack stack = itemHandler.getStackInSlot(i);
                    if (!stack.m_41619_() && stack.m_41720_() instanceof CustomHardDriveItem) {
                        int raidId = CustomHardDriveItem.getRaidId(stack);
                        if (raidId == arrayId) {
                            CustomHardDriveItem.setRaidId(stack, -1);
                            CustomHardDriveItem.setRaidInternalId(stack, null);
                            // All three tags are cleared, so the drive comes out with neither a
                            // standalone id nor a raid id.
                            CustomHardDriveItem.setHardDriveID(stack, -1);
                        }
                    }
                }
            }
            m_6596_();
            return true;
        }
        return false;
    }
    
    /**
     * Restores arrays registered in the world but unknown to this block when exactly their members
     * sit in the slots, and returns whether any was restored.
     */
    public boolean rebuildArray() {
        if (f_58857_ == null || f_58857_.m_7654_() == null) {
            return false;
        }
        
        Map<Integer, Map<String, ItemStack>> raidGroups = new HashMap<>();
        
        for (int i = 0; i < SLOT_COUNT; i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (!stack.m_41619_() && stack.m_41720_() instanceof CustomHardDriveItem) {
                int raidId = CustomHardDriveItem.getRaidId(stack);
                String internalId = CustomHardDriveItem.getRaidInternalId(stack);
                
                if (raidId >= 0 && internalId != null && !internalId.isEmpty()) {
                    // Drives are grouped by raid id and keyed by internal id, so two copies of one
                    // member count once.
                    raidGroups.computeIfAbsent(raidId, k -> new HashMap<>()).put(internalId, stack);
                }
            }
        }
        
        boolean rebuilt = false;
        
        for (Map.Entry<Integer, Map<String, ItemStack>> entry : raidGroups.entrySet()) {
            int raidId = entry.getKey();
            Map<String, ItemStack> group = entry.getValue();
            
            List<String> expectedMembers = RaidIdManager.getArrayMembers(f_58857_.m_7654_(), raidId);
            // The size test plus the containsKey loop require exactly the registered members:
            // registered [a,b] restores with a and b present, but not with only a.
            if (expectedMembers != null && group.size() == expectedMembers.size()) {
                boolean complete = true;
                for (String memberId : expectedMembers) {
                    if (!group.containsKey(memberId)) {
                        complete = false;
                        break;
                    }
                }
                
                // An array this block already knows is left as it is.
                if (complete && !arrays.containsKey(raidId)) {
                    arrays.put(raidId, new ArrayList<>(expectedMembers));
                    // Keeps createArray from reusing the restored id: restoring id 5 with the
                    // counter at 2 moves it to 6.
                    if (raidId >= nextArrayId) {
                        nextArrayId = raidId + 1;
                    }
                    rebuilt = true;
                }
            }
        }
        
        if (rebuilt) {
            m_6596_();
        }
        return rebuilt;
    }
    
    /**
     * Deletes a folder under the world's computercraft directory, e.g.
     * ccexpand_peripherals_raid/raid-3; failures are logged, not thrown, so callers go on updating
     * tags.
     */
    private void deleteHardDriveData(MinecraftServer server, String path) {
        try {
            var dataPath = server.m_129843_(LevelResource.f_78182_)
                    .resolve("computercraft").resolve(path);
            if (Files.exists(dataPath)) {
                deleteDirectory(dataPath);
            }
        } catch (Exception e) {
            CCTAddon.LOGGER.error("Failed to delete hard drive data: " + path, e);
        }
    }
    
    /**
     * Deletes depth first, each child before its parent; a child that fails is logged and its
     * siblings are still tried.
     */
    private void deleteDirectory(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            try (Stream<Path> entries = Files.list(path)) {
                entries.forEach(entry -> {
                    try {
                        deleteDirectory(entry);
                    } catch (IOException e) {
                        CCTAddon.LOGGER.error("Failed to delete: " + entry, e);
                    }
                });
            }
        }
        // By now the children are gone, so the directory is empty; if one failed it is not empty,
        // and this call throws to deleteHardDriveData.
        Files.deleteIfExists(path);
    }
    
    @Nullable
    public ArrayMount getArrayMount(int arrayId) {
        List<String> internalIds = arrays.get(arrayId);
        if (internalIds == null || !isArrayComplete(arrayId)) {
            return null;
        }
        
        if (f_58857_ != null && f_58857_.m_7654_() != null) {
            return new ArrayMount(f_58857_.m_7654_(), itemHandler, internalIds, arrayId);
        }
        return null;
    }
    
    public ItemStackHandler getItemHandler() {
        return itemHandler;
    }
    
    public void dropContents(Level level, BlockPos pos) {
        // The handler's stacks are copied into a SimpleContainer because m_19002_ takes a
        // container.
        SimpleContainer inventory = new SimpleContainer(itemHandler.getSlots());
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            inventory.m_6836_(i, itemHandler.getStackInSlot(i));
        }
        Containers.m_19002_(level, pos, inventory);
    }
    
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        itemHandler.deserializeNBT(tag.m_128469_("Inventory"));
        
        // Cleared first so that arrays missing from the tag do not survive the read.
        arrays.clear();
        ListTag arrayList = tag.m_128437_("Arrays", 10);
        for (int i = 0; i < arrayList.size(); i++) {
            CompoundTag arrayTag = arrayList.m_128728_(i);
            int arrayId = arrayTag.m_128451_("Id");
            // Reverses the comma join in m_183515_: "a,b" gives [a,b], and an empty string gives
            // [""], whose empty piece is dropped below, leaving no members.
            String[] idsArray = arrayTag.m_128461_("InternalIds").split(",");
            List<String> internalIds = new ArrayList<>();
            for (String id : idsArray) {
                if (!id.isEmpty()) {
                    internalIds.add(id);
                }
            }
            arrays.put(arrayId, internalIds);
        }
        nextArrayId = tag.m_128451_("NextArrayId");
    }
    
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Inventory", itemHandler.serializeNBT());
        
        ListTag arrayList = new ListTag();
        for (Map.Entry<Integer, List<String>> entry : arrays.entrySet()) {
            CompoundTag arrayTag = new CompoundTag();
            arrayTag.m_128405_("Id", entry.getKey());
            arrayTag.m_128359_("InternalIds", String.join(",", entry.getValue()));
            arrayList.add(arrayTag);
        }
        tag.m_128365_("Arrays", arrayList);
        tag.m_128405_("NextArrayId", nextArrayId);
    }
    
    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return lazyItemHandler.cast();
        }
        if (cap == Capabilities.CAPABILITY_PERIPHERAL) {
            return lazyPeripheral.cast();
        }
        return super.getCapability(cap, side);
    }
    
    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Both LazyOptionals are invalidated together with the superclass's capabilities.
        lazyItemHandler.invalidate();
        lazyPeripheral.invalidate();
    }
}
