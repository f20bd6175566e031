/** Stand-in for CC: Tweaked's PlatformHelper (not the real program): opens CC's own menus through Forge. */
package dan200.computercraft.shared.platform;

import dan200.computercraft.shared.network.container.ComputerContainerData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;
import net.minecraftforge.network.NetworkHooks;

public final class PlatformHelper {
    private static final PlatformHelper INSTANCE = new PlatformHelper();

    private PlatformHelper() {
    }

    public static PlatformHelper get() {
        return INSTANCE;
    }

    /** On the server, opens the menu with the container data as the client's extra data. */
    public void openMenu(Player player, Component title, MenuConstructor menu, ComputerContainerData data) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        NetworkHooks.openScreen(serverPlayer, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return title;
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player owner) {
                return menu.m_7208_(id, inventory, owner);
            }
        }, data::write);
    }
}
