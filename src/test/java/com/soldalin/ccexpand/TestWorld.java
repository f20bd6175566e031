package com.soldalin.ccexpand;

import example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The host for the tests: the mod booted once per test JVM as Forge does it, one world with one
 * player who joined it from the client.
 */
public final class TestWorld {
    public static final Path GAME_DIR;
    public static final ServerPlayer PLAYER;
    private static int nextX = 0;

    static {
        try {
            GAME_DIR = Files.createTempDirectory("ccexpand-test");
            PLAYER = ExampleHost.boot(GAME_DIR);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestWorld() {
    }

    public static MinecraftServer server() {
        return PLAYER.m_9236_().m_7654_();
    }

    public static ServerLevel level() {
        return (ServerLevel) PLAYER.m_9236_();
    }

    public static Minecraft client() {
        return Minecraft.m_91087_();
    }

    /** A fresh spot for each test, away from the others, with the player standing next to it. */
    public static BlockPos freshPos() {
        BlockPos pos = new BlockPos(nextX += 100, 64, 0);
        PLAYER.setPos(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 1.5);
        return pos;
    }

    /** Places the block's default state and returns the server's block entity there. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T place(BlockPos pos, Block block) {
        level().m_7731_(pos, block.m_49966_(), 3);
        return (T) level().m_7702_(pos);
    }
}
