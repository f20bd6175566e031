/*
 * Exposes an array drive block to attached computers as a Lua peripheral of type array_drive. Lua
 * calls go to the block entity for drive and array data and for changes, while the peripheral
 * keeps the attached computers and, per computer, where each array is mounted. mountArray stores
 * the path the computer returns so that unmountArray, checkAndUnmountInvalidArrays and detach can
 * unmount it later. The block entity calls checkAttachedComputers on every slot change, which
 * unmounts arrays that have lost a drive.
 */
package com.soldalin.ccexpand.blockentity;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArrayDrivePeripheral implements IPeripheral {
    private final ArrayDriveBlockEntity blockEntity;
    /**
     * Computer id to (array id to the path returned by mountWritable), which is the path unmount
     * needs. Computers call in from their own threads, so the maps and the list are concurrent.
     */
    private final Map<Integer, Map<Integer, String>> computerMounts = new ConcurrentHashMap<>();
    /**
     * attach adds and detach removes; this is the set of computers rechecked on slot changes.
     */
    private final List<IComputerAccess> computers = new CopyOnWriteArrayList<>();
    
    public ArrayDrivePeripheral(ArrayDriveBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }
    
    @Override
    public @NotNull String getType() {
        return "array_drive";
    }
    
    @Override
    public boolean equals(@Nullable IPeripheral other) {
        // Identity comparison, so the peripherals of two array drive blocks never count as the
        // same.
        return this == other;
    }
    
    @LuaFunction
    public final List<Map<String, Object>> getDrives() {
        return blockEntity.getDriveInfo();
    }
    
    @LuaFunction
    public final List<Map<String, Object>> getArrays(IComputerAccess computer) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> arrayInfo = blockEntity.getArrayInfo();
        int computerId = computer.getID();
        
        for (Map<String, Object> info : arrayInfo) {
            Map<String, Object> arrayData = new HashMap<>();
            int arrayId = (int) info.get("id");
            // index and raidId both carry the array id.
            arrayData.put("index", arrayId);
            arrayData.put("raidId", arrayId);
            arrayData.put("complete", info.get("complete"));
            arrayData.put("members", info.get("members"));
            long capacityMB = (long) info.get("totalCapacity");
            // Converts back from the truncated megabyte total, so any remainder below 1024*1024
            // bytes is lost.
            arrayData.put("size", capacityMB * 1024L * 1024L);
            String mountPath = null;
            Map<Integer, String> mounts = computerMounts.get(computerId);
            if (mounts != null) {
                mountPath = mounts.get(arrayId);
            }
            // Only this computer's mount is shown; the value is null when this computer has not
            // mounted the array.
            arrayData.put("mountPath", mountPath);
            result.add(arrayData);
        }
        
        return result;
    }
    
    @LuaFunction
    public final int createArray(Map<?, ?> slots) throws LuaException {
        if (slots == null || slots.isEmpty()) {
            throw new LuaException("Slots list cannot be empty");
        }
        
        // Lua slot numbers are 1-based
        List<Integer> slotIndices = new ArrayList<>();
        for (Object value : slots.values()) {
            if (value instanceof Number) {
                // intValue truncates a fraction, so 2.7 becomes index 1.
                int slot = ((Number) value).intValue() - 1;
                if (slot >= 0 && slot < ArrayDriveBlockEntity.SLOT_COUNT) {
                    slotIndices.add(slot);
                } else {
                    throw new LuaException("Slot number must be between 1 and 4");
                }
            }
        }
        
        // Reached when no value was a number.
        if (slotIndices.isEmpty()) {
            throw new LuaException("No valid slots provided");
        }
        
        int arrayId = blockEntity.createArray(slotIndices);
        // Repeated slots, empty or non-drive slots, already tagged drives and a fifth array all
        // fail here with this one message.
        if (arrayId < 0) {
            throw new LuaException("Failed to create array. Check that slots have drives and are not already in an array");
        }
        return arrayId;
    }
    
    @LuaFunction
    public final boolean removeArray(int arrayId) throws LuaException {
        // An unknown id is reported as a Lua error, so a normal return is always true.
        boolean success = blockEntity.removeArray(arrayId);
        if (!success) {
            throw new LuaException("Array with ID " + arrayId + " not found");
        }
        return true;
    }
    
    @LuaFunction
    public final boolean rebuildArray() {
        return blockEntity.rebuildArray();
    }
    
    @LuaFunction
    public final boolean mountArray(IComputerAccess computer, int arrayId, String mountPath) throws LuaException {
        // Completeness is checked first, and getArrayMount checks it again before building the
        // mount.
        if (!blockEntity.isArrayComplete(arrayId)) {
            throw new LuaException("Array is incomplete - all drives must be present");
        }
        
        Map<Integer, String> mounted = computerMounts.get(computer.getID());
        // Only this computer's mounts are checked, so several computers can mount the same array.
        if (mounted != null && mounted.containsKey(arrayId)) {
            throw new LuaException("Array " + arrayId + " is already mounted");
        }

        ArrayMount mount = blockEntity.getArrayMount(arrayId);
        if (mount == null) {
            throw new LuaException("Failed to create mount for array " + arrayId);
        }
        
        // mountWritable returns the full mounted path or null; the full path is what unmount later
        // needs.
        String fullPath = computer.mountWritable(mountPath, mount);
        if (fullPath != null) {
            int computerId = computer.getID();
            computerMounts.computeIfAbsent(computerId, k -> new ConcurrentHashMap<>()).put(arrayId, fullPath);
            return true;
        }
        throw new LuaException("Failed to mount array at " + mountPath);
    }
    
    @LuaFunction
    public final boolean unmountArray(IComputerAccess computer, int arrayId) throws LuaException {
        int computerId = computer.getID();
        Map<Integer, String> mounts = computerMounts.get(computerId);
        
        if (mounts == null) {
            throw new LuaException("Array " + arrayId + " is not mounted");
        }
        
        String mountPath = mounts.get(arrayId);
        if (mountPath == null) {
            throw new LuaException("Array " + arrayId + " is not mounted");
        }
        
        // The computer is unmounted before the record is dropped, using the stored full path
        // rather than the path Lua passed in.
        computer.unmount(mountPath);
        mounts.remove(arrayId);
        
        // Removing empty maps lets checkAndUnmountInvalidArrays return at once for this computer.
        if (mounts.isEmpty()) {
            computerMounts.remove(computerId);
        }
        
        return true;
    }
    
    /**
     * Unmounts this computer's arrays that are no longer complete. Ids are collected first, then
     * removed from mounts.
     */
    public void checkAndUnmountInvalidArrays(IComputerAccess computer) {
        int computerId = computer.getID();
        Map<Integer, String> mounts = computerMounts.get(computerId);
        if (mounts == null || mounts.isEmpty()) {
            return;
        }
        
        List<Integer> toUnmount = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : mounts.entrySet()) {
            int arrayId = entry.getKey();
            // A mount is dropped as soon as any member leaves or a stray drive tagged with this id
            // appears.
            if (!blockEntity.isArrayComplete(arrayId)) {
                toUnmount.add(arrayId);
            }
        }
        
        for (int arrayId : toUnmount) {
            String mountPath = mounts.remove(arrayId);
            if (mountPath != null) {
                computer.unmount(mountPath);
            }
        }
        
        if (mounts.isEmpty()) {
            computerMounts.remove(computerId);
        }
    }
    
    /**
     * Runs checkAndUnmountInvalidArrays for every attached computer.
     */
    public void checkAttachedComputers() {
        for (IComputerAccess computer : computers) {
            checkAndUnmountInvalidArrays(computer);
        }
    }
    
    @Override
    public void attach(@NotNull IComputerAccess computer) {
        computers.add(computer);
    }
    
    @Override
    public void detach(@NotNull IComputerAccess computer) {
        // On detach every array this computer mounted through this peripheral is unmounted and its
        // record dropped.
        computers.remove(computer);
        int computerId = computer.getID();
        Map<Integer, String> mounts = computerMounts.remove(computerId);
        if (mounts != null) {
            for (String mountPath : mounts.values()) {
                computer.unmount(mountPath);
            }
        }
    }
}
