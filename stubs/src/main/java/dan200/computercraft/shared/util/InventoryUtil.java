/** Stand-in for CC: Tweaked's InventoryUtil (not the real program): inventory helpers. */
package dan200.computercraft.shared.util;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public final class InventoryUtil {
    private static final int OFF_HAND_SLOT = 40;

    private InventoryUtil() {
    }

    /** The inventory slot a hand holds: the selected hotbar slot, or the off-hand slot. */
    public static int getHandSlot(Player player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : OFF_HAND_SLOT;
    }
}
