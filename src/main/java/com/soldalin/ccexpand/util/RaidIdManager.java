/*
 * Keeps a persistent table from integer raid IDs to lists of internal ID strings in one
 * pretty-printed JSON file in a computercraft/ccexpand_peripherals_raid directory. There is no
 * in-memory cache: every public method re-reads the whole file through readIdsFile. registerArray
 * and removeArray then write the whole changed map back through writeIdsFile. Raid IDs are stored
 * as decimal string keys, so raid 7 lives under "7".
 */
package com.soldalin.ccexpand.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldalin.ccexpand.CCTAddon;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class RaidIdManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String IDS_FILE = "ids.json";

    private static Path getIdsFilePath(MinecraftServer server) {
        Path raidDir = server.m_129843_(LevelResource.f_78182_)
                            .resolve("computercraft")
                            .resolve("ccexpand_peripherals_raid");
        // The directory is created on every path lookup, so callers need no setup step first; a
        // failure is only logged and the path is still returned.
        try {
            Files.createDirectories(raidDir);
        } catch (IOException e) {
            CCTAddon.LOGGER.error("Failed to create ccexpand_peripherals_raid directory", e);
        }
        return raidDir.resolve(IDS_FILE);
    }

    private static Map<String, List<String>> readIdsFile(MinecraftServer server) {
        Path idsFile = getIdsFilePath(server);
        // A missing file means no arrays yet, so an empty mutable map is returned for
        // registerArray to fill and write out.
        if (!Files.exists(idsFile)) {
            return new HashMap<>();
        }
        try {
            String json = Files.readString(idsFile);
            // Use TypeToken to properly deserialize to Map<String, List<String>>
            Map<String, List<String>> data = GSON.fromJson(json, new TypeToken<Map<String, List<String>>>(){}.getType());
            // Gson yields null for empty or whitespace-only JSON, which is mapped to an empty map
            // here.
            return data != null ? data : new HashMap<>();
        } catch (IOException e) {
            // A failed read is thrown, so no caller writes an empty map over the stored arrays.
            throw new UncheckedIOException("Failed to read ids.json", e);
        }
    }

    private static void writeIdsFile(MinecraftServer server, Map<String, List<String>> data) {
        Path idsFile = getIdsFilePath(server);
        try {
            String json = GSON.toJson(data);
            Files.writeString(idsFile, json);
        } catch (IOException e) {
            // Write errors are logged rather than thrown, so registerArray and removeArray return
            // normally even when the change was not saved.
            CCTAddon.LOGGER.error("Failed to write ids.json", e);
        }
    }

    public static String generateInternalId() {
        return UUID.randomUUID().toString();
    }

    public static void registerArray(MinecraftServer server, int raidId, List<String> internalIds) {
        Map<String, List<String>> data = readIdsFile(server);
        // The list is copied, so later changes to the caller's list don't reach the map before it
        // is serialized; an existing entry for the same ID is replaced.
        data.put(String.valueOf(raidId), new ArrayList<>(internalIds));
        writeIdsFile(server, data);
    }

    public static void removeArray(MinecraftServer server, int raidId) {
        Map<String, List<String>> data = readIdsFile(server);
        data.remove(String.valueOf(raidId));
        writeIdsFile(server, data);
    }

    public static List<String> getArrayMembers(MinecraftServer server, int raidId) {
        Map<String, List<String>> data = readIdsFile(server);
        // Returns null when no array has this ID; arrayExists answers the same question without
        // returning the list.
        return data.get(String.valueOf(raidId));
    }

    public static boolean arrayExists(MinecraftServer server, int raidId) {
        Map<String, List<String>> data = readIdsFile(server);
        return data.containsKey(String.valueOf(raidId));
    }

    public static Set<Integer> getAllArrayIds(MinecraftServer server) {
        Map<String, List<String>> data = readIdsFile(server);
        Set<Integer> ids = new HashSet<>();
        for (String key : data.keySet()) {
            try {
                // Keys that are not decimal integers, such as "abc" in a hand-edited file, are
                // logged and left out instead of failing the whole call.
                ids.add(Integer.parseInt(key));
            } catch (NumberFormatException e) {
                CCTAddon.LOGGER.warn("Invalid raid ID in ids.json: " + key);
            }
        }
        return ids;
    }
}
