/** Stand-in for CC: Tweaked's ComputerMenuWithoutInventory (not the real program): the menu of a computer's terminal, with no slots. */
package dan200.computercraft.shared.computer.inventory;

import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.network.container.ComputerContainerData;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class ComputerMenuWithoutInventory extends AbstractContainerMenu {
    private final Predicate<Player> canUse;
    private final int computerId;

    /** The server side, over a running computer. */
    public ComputerMenuWithoutInventory(MenuType<? extends ComputerMenuWithoutInventory> type, int id,
            Inventory inventory, Predicate<Player> canUse, ServerComputer computer) {
        super(type, id);
        this.canUse = canUse;
        this.computerId = computer.getID();
    }

    /** The client side, from the data the server wrote. */
    public ComputerMenuWithoutInventory(int id, Inventory inventory, ComputerContainerData data) {
        super(ModRegistry.Menus.COMPUTER.get(), id);
        this.canUse = player -> true;
        this.computerId = data.getID();
    }

    /** Host: the id of the computer the menu shows, on either side. */
    public int getComputerID() {
        return computerId;
    }

    @Override
    public boolean m_6875_(Player player) {
        return canUse.test(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int slot) {
        return ItemStack.f_41583_;
    }
}
