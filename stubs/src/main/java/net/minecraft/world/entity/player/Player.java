/** Stand-in for Minecraft's Player (not the real program): a living entity with an inventory, sneaking flag and open menu. */
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private boolean sneaking;
    /** The open menu, or null when none is open. */
    public AbstractContainerMenu f_36096_;

    public Player(Level level, UUID uuid) {
        super(level, uuid);
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public boolean m_36341_() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /** The selected hotbar stack for the main hand, inventory slot 40 for the off hand. */
    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return inventory.m_8020_(hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : Inventory.OFFHAND_SLOT);
    }
}
