/*
 * Counts, for each key, how many times each player has subscribed, and pushes data to the online
 * subscribers of a key through a caller-given Sender. The counts let the same player subscribe
 * several times and stay subscribed until each subscription is undone.
 */
package com.soldalin.ccexpand.network;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class ImagePushSubscriptions<K> {
    
    private final ConcurrentHashMap<K, ConcurrentHashMap<UUID, Integer>> viewers = new ConcurrentHashMap<>();
    
    public void subscribe(K key, UUID playerId) {
        // merge adds one, so subscribing twice stores 2 for that player.
        viewers.computeIfAbsent(key, k -> new ConcurrentHashMap<>())
            .merge(playerId, 1, Integer::sum);
    }
    
    public void unsubscribe(K key, UUID playerId) {
        ConcurrentHashMap<UUID, Integer> counts = viewers.get(key);
        if (counts == null) return;
        // Returning null from the remapping removes the entry: a count of 2 becomes 1, a count of
        // 1 removes the player, and a key with no players left is dropped.
        counts.computeIfPresent(playerId, (id, count) -> count <= 1 ? null : count - 1);
        if (counts.isEmpty()) {
            viewers.remove(key);
        }
    }
    
    public void push(PlayerList playerList, K key, byte[] data, Sender<K> sender) {
        if (data == null) {
            return;
        }
        ConcurrentHashMap<UUID, Integer> counts = viewers.get(key);
        if (counts == null || counts.isEmpty()) {
            return;
        }
        // Subscribed players the player list does not return are skipped, not unsubscribed.
        for (UUID viewerId : counts.keySet()) {
            ServerPlayer viewer = playerList.m_11259_(viewerId);
            if (viewer != null) {
                sender.send(viewer, key, data);
            }
        }
    }
    
    public interface Sender<K> {
        void send(ServerPlayer player, K key, byte[] data);
    }
}
