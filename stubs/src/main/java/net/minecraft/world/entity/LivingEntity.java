/** Stand-in for Minecraft's LivingEntity (not the real program): an entity with two hands. */
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public abstract ItemStack m_21120_(InteractionHand hand);

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }
}
