/*
 * Tests the tiered hard drive item. Each tier's data mount is a folder, named by a newly assigned
 * numeric id, under computercraft/ccexpand_peripherals_hdd of the server's save, with a capacity
 * of 1, 2 or 4 MiB for iron, gold and diamond. Asking again for the same stack reuses the id and
 * its files, and a stack marked as a RAID member gets no mount. A second test covers labels and
 * the tooltip lines, whose translation keys must exist in the English lang file.
 */
package com.soldalin.ccexpand.item;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldalin.ccexpand.TestWorld;

import dan200.computercraft.api.filesystem.WritableMount;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

class CustomHardDriveItemTest {
    private static final Path HDD = TestWorld.server().m_129843_(LevelResource.f_78182_).resolve("computercraft/ccexpand_peripherals_hdd");

    @Test
    void dataMountIsANumberedFolderOfTheTierCapacityReusedAndNoneForAnArrayMember() throws IOException {
        CustomHardDriveItem[] tiers = {ModItems.IRON_HARD_DRIVE.get(), ModItems.GOLD_HARD_DRIVE.get(), ModItems.DIAMOND_HARD_DRIVE.get()};
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ItemStack stack = new ItemStack(tiers[i]);
            // Capacity doubles per tier: i = 0 gives 1048576 bytes, i = 2 gives 4194304.
            long capacity = (1L << i) * 1024 * 1024;
            WritableMount mount = (WritableMount) tiers[i].createDataMount(stack, TestWorld.level());
            int id = CustomHardDriveItem.getHardDriveID(stack);
            assertTrue(Files.isDirectory(HDD.resolve(Integer.toString(id))));
            assertFalse(ids.contains(id));
            ids.add(id);
            assertEquals(capacity, mount.getRemainingSpace());
            try (SeekableByteChannel ch = mount.openForWrite("big")) {
                // One write a byte over capacity must fail and must leave nothing that counts,
                // since afterwards only the 2 bytes of "hi" are missing from the remaining space.
                assertThrows(IOException.class, () -> ch.write(ByteBuffer.allocate((int) capacity + 1)));
            }
            try (SeekableByteChannel ch = mount.openForWrite("f")) {
                ch.write(ByteBuffer.wrap("hi".getBytes()));
            }
            assertEquals(capacity - 2, mount.getRemainingSpace());
            assertTrue(Files.exists(HDD.resolve(id + "/f")));

            // A second mount for the same stack keeps its stored id and sees the file written
            // through the first.
            WritableMount again = (WritableMount) tiers[i].createDataMount(stack, TestWorld.level());
            assertEquals(id, CustomHardDriveItem.getHardDriveID(stack));
            assertTrue(again.exists("f"));
        }
        ItemStack member = new ItemStack(tiers[0]);
        // A RAID id of 0 still marks the stack as a member, so createDataMount returns null.
        CustomHardDriveItem.setRaidId(member, 0);
        assertNull(tiers[0].createDataMount(member, TestWorld.level()));
    }

    @Test
    void labelsAndTooltipLinesForCapacityAndIds() throws IOException {
        CustomHardDriveItem gold = ModItems.GOLD_HARD_DRIVE.get();
        ItemStack stack = new ItemStack(gold);
        assertTrue(gold.setLabel(stack, "backup"));
        assertEquals("backup", gold.getLabel(stack));
        // Setting a null label clears it and still reports success.
        assertTrue(gold.setLabel(stack, null));
        assertNull(gold.getLabel(stack));

        // The gold capacity line carries 2, its size in MiB; an id line appears only once an id is
        // stored.
        assertEquals(List.of("capacity[2]"), tooltip(stack));
        CustomHardDriveItem.setHardDriveID(stack, 7);
        assertEquals(List.of("capacity[2]", "id[7]"), tooltip(stack));
        CustomHardDriveItem.setRaidId(stack, 3);
        CustomHardDriveItem.setRaidInternalId(stack, "abc");
        // Once a RAID id is set the id line gives way to raid_id and internal_id lines.
        assertEquals(List.of("capacity[2]", "raid_id[3]", "internal_id[abc]"), tooltip(stack));

        // Read relative to the working directory, so the test expects to run from the project
        // root.
        JsonObject lang = JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/ccexpand_peripherals/lang/en_us.json"))).getAsJsonObject();
        for (String key : List.of("capacity", "id", "raid_id", "internal_id")) {
            assertTrue(lang.has("item.ccexpand_peripherals.hard_drive." + key), key);
        }
    }

    /**
     * Reduces each tooltip line to its key suffix plus its arguments, e.g. key
     * item.ccexpand_peripherals.hard_drive.capacity with args [2] becomes "capacity[2]".
     */
    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        stack.m_41720_().m_7373_(stack, TestWorld.level(), lines, null);
        return lines.stream().map(c -> (MutableComponent) c)
                .map(c -> c.getKey().replace("item.ccexpand_peripherals.hard_drive.", "") + Arrays.toString(c.getArgs()))
                .toList();
    }
}
