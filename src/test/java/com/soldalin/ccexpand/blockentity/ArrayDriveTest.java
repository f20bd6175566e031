/*
 * Checks the array-drive block end to end in the test world: its menu and item slots, what it
 * drops, and the Lua peripheral that combines hard drives into arrays. Each test places a fresh
 * drive with driveWith, fills its slots, attaches it to a new computer with computerFor, and then
 * drives it through Lua calls. The results are checked against the peripheral's return tables, the
 * drive items' stored ids, and the files under the ComputerCraft save folder, including ids.json
 * and the raid-<id> directories. The tests share the level and the static TestWorld.PLAYER, so the
 * first test clears the player's inventory and open menus before it ends.
 */
package com.soldalin.ccexpand.blockentity;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldalin.ccexpand.TestWorld;
import com.soldalin.ccexpand.block.ModBlocks;
import com.soldalin.ccexpand.block.entity.CustomComputerBlockEntity;
import com.soldalin.ccexpand.client.screen.ArrayDriveScreen;
import com.soldalin.ccexpand.container.ArrayDriveMenu;
import com.soldalin.ccexpand.item.CustomHardDriveItem;
import com.soldalin.ccexpand.item.ModItems;

import dan200.computercraft.api.filesystem.WritableMount;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.core.computer.ComputerSide;
import dan200.computercraft.shared.Capabilities;
import dan200.computercraft.shared.computer.core.ServerComputer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class ArrayDriveTest {
    /**
     * One mebibyte in bytes, used to state expected array sizes and remaining mount space.
     */
    private static final long MIB = 1024 * 1024;
    /**
     * The computercraft folder inside the test server's save, where the per-drive and per-array
     * directories and ids.json are checked.
     */
    private static final Path CC = TestWorld.server().m_129843_(LevelResource.f_78182_).resolve("computercraft");

    /**
     * Places a new drive block and fills its item slots from index 0 in argument order, so the
     * first drive passed is Lua slot 1. Any later slots stay empty.
     */
    private static ArrayDriveBlockEntity driveWith(BlockPos pos, CustomHardDriveItem... drives) {
        ArrayDriveBlockEntity be = TestWorld.place(pos, ModBlocks.ARRAY_DRIVE.get());
        for (int i = 0; i < drives.length; i++) {
            be.getItemHandler().setStackInSlot(i, new ItemStack(drives[i]));
        }
        return be;
    }

    /**
     * Places a separate custom computer three blocks away and wires the drive's peripheral
     * capability straight onto its BACK side. It does not rely on the blocks being adjacent, so
     * every helper call targets BACK.
     */
    private static ServerComputer computerFor(ArrayDriveBlockEntity be) {
        CustomComputerBlockEntity cc = TestWorld.place(be.m_58899_().m_7918_(0, 0, 3), ModBlocks.CUSTOM_COMPUTER.get());
        ServerComputer computer = cc.createServerComputer();
        computer.setPeripheral(ComputerSide.BACK, be.getCapability(Capabilities.CAPABILITY_PERIPHERAL, null).orElse(null));
        return computer;
    }

    /**
     * Returns only the first Lua return value of the peripheral method.
     */
    private static Object call(ServerComputer c, String method, Object... args) throws LuaException {
        return c.callPeripheral(ComputerSide.BACK, method, args)[0];
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyArray(ServerComputer c) throws LuaException {
        List<Map<String, Object>> arrays = (List<Map<String, Object>>) call(c, "getArrays");
        assertEquals(1, arrays.size());
        return arrays.get(0);
    }

    /**
     * Returns the LuaException message so that callers can match a substring of the Lua error
     * text.
     */
    private static String luaError(ServerComputer c, String method, Object... args) {
        return assertThrows(LuaException.class, () -> c.callPeripheral(ComputerSide.BACK, method, args)).getMessage();
    }

    /**
     * Writes the four bytes "data" through the mount, so the file appears on disk under the
     * mount's backing directory.
     */
    private static void write(WritableMount mount, String file) throws IOException {
        try (SeekableByteChannel ch = mount.openForWrite(file)) {
            ch.write(ByteBuffer.wrap("data".getBytes()));
        }
    }

    /**
     * The hit result aims at the block's corner from the north. The server and client menus are
     * then checked, followed by quick-move rules and the drops on removal.
     */
    @Test
    void usingTheBlockOpensTheMenuOnBothSidesTakingOnlyDrivesAndRemovingItDropsThem() {
        BlockPos pos = TestWorld.freshPos();
        ArrayDriveBlockEntity be = driveWith(pos);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), Direction.NORTH, pos, false);
        InteractionResult result = ModBlocks.ARRAY_DRIVE.get().m_6227_(be.m_58900_(), TestWorld.level(), pos, TestWorld.PLAYER, InteractionHand.MAIN_HAND, hit);
        // CONSUME plus menus on both the server player and the client player shows that the
        // interaction opened the screen on each side.
        assertEquals(InteractionResult.CONSUME, result);
        ArrayDriveMenu menu = assertInstanceOf(ArrayDriveMenu.class, TestWorld.PLAYER.f_36096_);
        assertSame(be, menu.getBlockEntity());
        Minecraft mc = Minecraft.m_91087_();
        ArrayDriveMenu clientMenu = assertInstanceOf(ArrayDriveMenu.class, mc.f_91074_.f_36096_);
        assertSame(mc.f_91073_.m_7702_(pos), clientMenu.getBlockEntity());
        assertInstanceOf(ArrayDriveScreen.class, mc.f_91080_);
        // Closes the client screen so that later tests start with no screen open.
        mc.m_91152_(null);

        Inventory inv = TestWorld.PLAYER.m_150109_();
        ItemStack drive = new ItemStack(ModItems.DIAMOND_HARD_DRIVE.get());
        ItemStack other = new ItemStack(ModItems.GPU.get());
        // Inventory slots 9 and 10 are the first main-inventory slots, which this menu exposes as
        // indices 4 and 5 after its four drive slots.
        inv.m_6836_(9, other);
        inv.m_6836_(10, drive);
        // Drive slots accept only hard-drive items, so the GPU is refused and the diamond drive
        // fits even the fourth slot.
        assertFalse(menu.f_38839_.get(0).m_5857_(other));
        assertTrue(menu.f_38839_.get(3).m_5857_(drive));
        // Quick-moving the GPU finds no slot that takes it, so the move returns empty and the
        // stack stays at inventory slot 9.
        assertTrue(menu.m_7648_(TestWorld.PLAYER, 4).m_41619_());
        assertSame(other, inv.m_8020_(9));
        // Quick-moving the drive at menu index 5 fills the first drive slot and empties inventory
        // slot 10.
        menu.m_7648_(TestWorld.PLAYER, 5);
        assertTrue(inv.m_8020_(10).m_41619_());
        assertSame(ModItems.DIAMOND_HARD_DRIVE.get(), be.getItemHandler().getStackInSlot(0).m_41720_());
        // Quick-moving drive slot 0 back sends the drive to inventory slot 8, as asserted below.
        menu.m_7648_(TestWorld.PLAYER, 0);
        assertTrue(be.getItemHandler().getStackInSlot(0).m_41619_());
        assertSame(ModItems.DIAMOND_HARD_DRIVE.get(), inv.m_8020_(8).m_41720_());
        // Clears the shared player's inventory slots so that other tests see no leftover items.
        inv.m_6836_(8, ItemStack.f_41583_);
        inv.m_6836_(9, ItemStack.f_41583_);

        // One gold drive in slot 2 means removing the block should add exactly one dropped stack,
        // and that stack must be gold.
        be.getItemHandler().setStackInSlot(2, new ItemStack(ModItems.GOLD_HARD_DRIVE.get()));
        int before = TestWorld.level().droppedItems.size();
        TestWorld.level().m_7471_(pos, false);
        assertEquals(1, TestWorld.level().droppedItems.size() - before);
        assertSame(ModItems.GOLD_HARD_DRIVE.get(), TestWorld.level().droppedItems.get(before).m_41720_());
        // After removal the server menu's check against the player fails, so the menu would close.
        assertFalse(menu.m_6875_(TestWorld.PLAYER));
        // Detaches the menus from both players because the player objects are shared across tests.
        TestWorld.PLAYER.f_36096_ = null;
        mc.f_91074_.f_36096_ = null;
    }

    /**
     * Follows one iron and gold array from creation through mounting, losing a member, a bad
     * ids.json, and removal.
     */
    @Test
    @SuppressWarnings("unchecked")
    void peripheralBuildsMountsAndRemovesAnArrayAsLuaCallsIt() throws Exception {
        ArrayDriveBlockEntity be = driveWith(TestWorld.freshPos(), ModItems.IRON_HARD_DRIVE.get(), ModItems.GOLD_HARD_DRIVE.get());
        ItemStackHandler slots = be.getItemHandler();
        ItemStack iron = slots.getStackInSlot(0), gold = slots.getStackInSlot(1);
        // Gives the iron drive its own data directory and id first, so the test can check that
        // array creation releases them.
        ModItems.IRON_HARD_DRIVE.get().createDataMount(iron, TestWorld.level());
        int hddId = CustomHardDriveItem.getHardDriveID(iron);
        ServerComputer c = computerFor(be);

        List<Map<String, Object>> drives = (List<Map<String, Object>>) call(c, "getDrives");
        // getDrives numbers slots from 1 and reports iron capacity as 1. An empty slot yields only
        // slot and present=false.
        assertEquals(Map.of("slot", 1, "present", true, "capacity", 1, "tier", "iron", "id", hddId, "inArray", false), drives.get(0));
        assertEquals(Map.of("slot", 4, "present", false), drives.get(3));

        // Lua passes the list {1, 2} as a map with double keys. The call returns the new array's
        // integer id.
        int id = (Integer) call(c, "createArray", Map.of(1.0, 1.0, 2.0, 2.0));
        // Joining an array deletes the drive's standalone directory and resets its hard-drive id
        // to -1.
        assertFalse(Files.exists(CC.resolve("ccexpand_peripherals_hdd/" + hddId)));
        assertEquals(-1, CustomHardDriveItem.getHardDriveID(iron));
        // Each member drive stores an internal id and the array id. These internal ids form the
        // member set used below.
        Set<String> members = Set.of(CustomHardDriveItem.getRaidInternalId(iron), CustomHardDriveItem.getRaidInternalId(gold));
        assertEquals(id, CustomHardDriveItem.getRaidId(gold));
        assertEquals(true, ((List<Map<String, Object>>) call(c, "getDrives")).get(1).get("inArray"));
        // ids.json maps the array id, written as a string, to the list of member internal ids.
        JsonObject ids = JsonParser.parseString(Files.readString(CC.resolve("ccexpand_peripherals_raid/ids.json"))).getAsJsonObject();
        assertEquals(members, Set.of(new Gson().fromJson(ids.get(Integer.toString(id)), String[].class)));
        Map<String, Object> array = onlyArray(c);
        assertEquals(members, Set.copyOf((List<?>) array.get("members")));
        assertEquals(true, array.get("complete"));
        // The test expects the array's size to be the sum of the iron and gold capacities, 3 MiB.
        // mountPath stays null until the array is mounted.
        assertEquals(3 * MIB, array.get("size"));
        assertNull(array.get("mountPath"));

        // Ids go in as doubles because Lua numbers reach the peripheral that way.
        assertEquals(true, call(c, "mountArray", (double) id, "raid"));
        WritableMount mount = c.getMount("raid");
        // Remaining space may differ from 3 MiB by up to 1024 bytes, which leaves room for
        // filesystem overhead.
        assertEquals(3 * MIB, mount.getRemainingSpace(), 1024);
        write(mount, "x.txt");
        assertTrue(Files.exists(CC.resolve("ccexpand_peripherals_raid/raid-" + id + "/x.txt")));
        assertEquals("raid", onlyArray(c).get("mountPath"));
        assertEquals(true, call(c, "unmountArray", (double) id));
        assertNull(c.getMount("raid"));
        assertNull(onlyArray(c).get("mountPath"));

        // Pulling the gold drive out of its slot must unmount the array at once. The old mount
        // handle then throws IOException, the array reports incomplete, and remounting fails.
        call(c, "mountArray", (double) id, "raid");
        WritableMount stale = c.getMount("raid");
        ItemStack out = slots.extractItem(1, 1, false);
        assertNull(c.getMount("raid"));
        assertThrows(IOException.class, () -> stale.exists("x.txt"));
        assertEquals(false, onlyArray(c).get("complete"));
        assertTrue(luaError(c, "mountArray", (double) id, "raid").contains("incomplete"));

        // Puts the gold drive back, then creates a second single-drive block to test how ids.json
        // is read.
        slots.insertItem(1, out, false);
        ServerComputer co = computerFor(driveWith(TestWorld.freshPos(), ModItems.IRON_HARD_DRIVE.get()));
        Path idsFile = CC.resolve("ccexpand_peripherals_raid/ids.json");
        byte[] saved = Files.readAllBytes(idsFile);
        // Written as ISO-8859-1, the é becomes one byte that is not valid UTF-8. createArray must
        // then fail naming ids.json and leave the file byte for byte as it was.
        String latin1 = "{\"7\": [\"caf\u00e9\"]}";
        Files.writeString(idsFile, latin1, ISO_8859_1);
        assertTrue(luaError(co, "createArray", Map.of(1.0, 1.0)).contains("ids.json"));
        assertEquals(latin1, Files.readString(idsFile, ISO_8859_1));
        // Restores the saved ids.json, after which a second array gets an id different from the
        // first.
        Files.write(idsFile, saved);
        int other = (Integer) call(co, "createArray", Map.of(1.0, 1.0));
        assertNotEquals(id, other);
        // removeArray deletes the raid directory and only this array's ids.json entry, keeping the
        // other block's array. It also clears the member drives' raid id to -1 and their internal
        // id to null.
        assertEquals(true, call(c, "removeArray", (double) id));
        assertFalse(Files.exists(CC.resolve("ccexpand_peripherals_raid/raid-" + id)));
        assertFalse(Files.readString(CC.resolve("ccexpand_peripherals_raid/ids.json")).contains("\"" + id + "\""));
        assertTrue(Files.readString(CC.resolve("ccexpand_peripherals_raid/ids.json")).contains("\"" + other + "\""));
        assertEquals(-1, CustomHardDriveItem.getRaidId(slots.getStackInSlot(1)));
        assertNull(CustomHardDriveItem.getRaidInternalId(slots.getStackInSlot(1)));
        assertEquals(List.of(), call(c, "getArrays"));
    }

    /**
     * Uses an iron, iron, gold drive. The array uses slots 1 and 2, and its mount gets keep.txt so
     * that data survival can be checked later.
     */
    @Test
    void savedArrayLoadsAndRebuildsInAFreshDriveAndDetachingUnmounts() throws Exception {
        ArrayDriveBlockEntity a = driveWith(TestWorld.freshPos(), ModItems.IRON_HARD_DRIVE.get(), ModItems.IRON_HARD_DRIVE.get(), ModItems.GOLD_HARD_DRIVE.get());
        ServerComputer ca = computerFor(a);
        int id = (Integer) call(ca, "createArray", Map.of(1.0, 1.0, 2.0, 2.0));
        call(ca, "mountArray", (double) id, "raid");
        write(ca.getMount("raid"), "keep.txt");
        List<?> members = (List<?>) onlyArray(ca).get("members");

        ArrayDriveBlockEntity b = driveWith(TestWorld.freshPos());
        // b takes on a's saved tag, so it reports the same array with the same members and
        // complete=true.
        b.m_142466_(a.saveWithoutMetadata());
        ServerComputer cb = computerFor(b);
        assertEquals(members, onlyArray(cb).get("members"));
        assertEquals(true, onlyArray(cb).get("complete"));
        // A new array on b gets id+1, so the saved state carries the next-id counter forward.
        assertEquals(id + 1, call(cb, "createArray", Map.of(1.0, 3.0)));

        ArrayDriveBlockEntity c = driveWith(TestWorld.freshPos());
        // Moves the two member drives into slots 3 and 4 of a fresh block. Without rebuilding,
        // that block lists no arrays.
        c.getItemHandler().setStackInSlot(2, b.getItemHandler().extractItem(0, 1, false));
        c.getItemHandler().setStackInSlot(3, b.getItemHandler().extractItem(1, 1, false));
        ServerComputer cc = computerFor(c);
        assertEquals(List.of(), call(cc, "getArrays"));
        // The first rebuildArray rediscovers the array from the drives' stored ids. The second
        // finds nothing new and returns false.
        assertEquals(true, call(cc, "rebuildArray"));
        assertEquals(false, call(cc, "rebuildArray"));
        assertEquals(members, onlyArray(cc).get("members"));
        call(cc, "mountArray", (double) id, "raid");
        // The rebuilt array mounts onto the same data, so keep.txt written through the first block
        // is still there.
        assertTrue(cc.getMount("raid").exists("keep.txt"));
        // Detaching the peripheral from the computer removes the array's mount.
        cc.setPeripheral(ComputerSide.BACK, null);
        assertNull(cc.getMount("raid"));
    }

    /**
     * Each Lua error message is matched by substring, covering each createArray input check, a
     * repeat use of the same drive, and unknown or unmounted ids.
     */
    @Test
    void luaErrorsForBadSlotListsUnknownArraysAndUnmountedArrays() throws LuaException {
        ArrayDriveBlockEntity be = driveWith(TestWorld.freshPos(), ModItems.IRON_HARD_DRIVE.get());
        ServerComputer c = computerFor(be);
        assertTrue(luaError(c, "createArray", Map.of()).contains("cannot be empty"));
        // A non-numeric slot value leaves no usable slots. Slot numbers outside 1 to 4 are
        // rejected, and the empty slot 2 makes creation fail.
        assertTrue(luaError(c, "createArray", Map.of(1.0, "a")).contains("No valid slots"));
        assertTrue(luaError(c, "createArray", Map.of(1.0, 0.0)).contains("between 1 and 4"));
        assertTrue(luaError(c, "createArray", Map.of(1.0, 5.0)).contains("between 1 and 4"));
        assertTrue(luaError(c, "createArray", Map.of(1.0, 2.0)).contains("Failed to create array"));
        int id = (Integer) call(c, "createArray", Map.of(1.0, 1.0));
        // Slot 1 already belongs to the array just made, so making a second array from it fails.
        assertTrue(luaError(c, "createArray", Map.of(1.0, 1.0)).contains("Failed to create array"));
        assertTrue(luaError(c, "removeArray", (double) id + 1).contains("not found"));
        assertTrue(luaError(c, "unmountArray", (double) id).contains("not mounted"));
    }
}
