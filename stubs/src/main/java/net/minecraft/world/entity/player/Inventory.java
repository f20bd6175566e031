/** Stand-in for Minecraft's Inventory (not the real program): a player's 41 slots (0-35 main, 36-39 armour, 40 off hand). */
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    static final int OFFHAND_SLOT = 40;
    private static final int MAIN_SIZE = 36;

    public final Player f_35978_;
    /** The selected hotbar slot, 0-8. */
    public int f_35977_;
    private final ItemStack[] items = new ItemStack[41];

    public Inventory(Player player) {
        this.f_35978_ = player;
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    /** Puts the stack in the first empty main slot; false when there is none. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < MAIN_SIZE; i++) {
            if (items[i].m_41619_()) {
                items[i] = stack;
                return true;
            }
        }
        return false;
    }
}
