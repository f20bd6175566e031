/** Stand-in for CC: Tweaked's ComputerContainerData (not the real program): what the client menu of a computer is told. */
package dan200.computercraft.shared.network.container;

import dan200.computercraft.shared.computer.core.ServerComputer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** The computer's id; the item it is shown as is only drawn by the real client, so it is not sent here. */
public class ComputerContainerData {
    private final int id;

    public ComputerContainerData(ServerComputer computer, ItemStack stack) {
        this.id = computer.getID();
    }

    public ComputerContainerData(FriendlyByteBuf buf) {
        this.id = buf.readInt();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeInt(id);
    }

    public int getID() {
        return id;
    }
}
