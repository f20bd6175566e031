/** Stand-in for Minecraft's Inventory (not the real program): a player's 41 slots (0-35 main, 36-39 armour, 40 off hand). */
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    static final int OFFHAND_SLOT = 40;
    private static final int MAIN_SIZE = 36;

    public final Player f_35978_;
    /** The selected hotbar slot, 0-8. */
    public int f_35977_;

    public Inventory(Player player) {
        super(41);
        this.f_35978_ = player;
    }

    /** Puts the stack in the first empty main slot; false when there is none. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (m_8020_(i).m_41619_()) {
                m_6836_(i, stack);
                return true;
            }
        }
        return false;
    }
}
