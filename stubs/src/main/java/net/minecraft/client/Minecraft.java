/** Stand-in for Minecraft's client (not the real program): the one client, its level, player, screen, textures and window. */
package net.minecraft.client;

import java.util.UUID;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.entity.BlockEntity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public Screen f_91080_;

    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Window window = new Window();
    private MinecraftServer server;

    private Minecraft() {
    }

    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public Window m_91268_() {
        return window;
    }

    /** Set screen: the old screen is told it is removed, the new one is initialised at the gui-scaled size. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * Joins the server's overworld: a new client level mirrors it (blocks already placed are copied,
     * with their block entities' update tags) and a local player with the given id stands in it.
     */
    public void joinServer(MinecraftServer server, UUID playerId) {
        this.server = server;
        f_91080_ = null;
        ClientLevel level = new ClientLevel();
        ServerLevel overworld = server.overworld();
        overworld.clientMirror = level;
        overworld.blocks().forEach((pos, state) -> {
            level.m_7731_(pos, state, 3);
            BlockEntity serverEntity = overworld.m_7702_(pos);
            BlockEntity clientEntity = level.m_7702_(pos);
            if (serverEntity != null && clientEntity != null) {
                clientEntity.handleUpdateTag(serverEntity.m_5995_());
            }
        });
        f_91073_ = level;
        f_91074_ = new LocalPlayer(level, playerId);
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }
}
