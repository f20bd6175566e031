/*
 * Stores the latest image bytes per instance ID in a concurrent map read by the held-item
 * renderer.
 */
package com.soldalin.ccexpand.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PocketImageCache {
    private static final Map<UUID, byte[]> CACHE = new ConcurrentHashMap<>();

    private PocketImageCache() {
    }

    public static void put(UUID id, byte[] data) {
        // Nulls are dropped because ConcurrentHashMap rejects null keys and values.
        if (id == null || data == null) {
            return;
        }
        CACHE.put(id, data);
    }

    public static byte[] get(UUID id) {
        return CACHE.get(id);
    }

}
