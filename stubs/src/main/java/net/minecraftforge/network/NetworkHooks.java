/** Stand-in for Forge's NetworkHooks (not the real program): opens a menu on the server and its screen on the local client. */
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class NetworkHooks {
    private static int lastContainerId;

    private NetworkHooks() {
    }

    /**
     * Makes the server menu from the provider; the extra data goes through a buffer from which the
     * menu type builds the client menu, and its screen opens if the player is this JVM's local player.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        int id = nextContainerId();
        AbstractContainerMenu serverMenu = provider.m_7208_(id, player.m_150109_(), player);
        if (serverMenu == null) {
            return;
        }
        player.f_36096_ = serverMenu;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(buf);

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        if (local != null && local.m_20148_().equals(player.m_20148_())) {
            openClient(minecraft, local, serverMenu.getType(), id, buf, provider.m_5446_());
        }
    }

    private static <T extends AbstractContainerMenu> void openClient(Minecraft minecraft, LocalPlayer local,
            MenuType<T> type, int id, FriendlyByteBuf buf, Component title) {
        T clientMenu = type.create(id, local.m_150109_(), buf);
        local.f_36096_ = clientMenu;
        Screen screen = MenuScreens.create(type, clientMenu, local.m_150109_(), title);
        if (screen != null) {
            minecraft.m_91152_(screen);
        }
    }

    private static synchronized int nextContainerId() {
        lastContainerId = lastContainerId % 100 + 1;
        return lastContainerId;
    }
}
