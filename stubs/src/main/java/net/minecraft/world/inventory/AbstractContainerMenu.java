/** Stand-in for Minecraft's AbstractContainerMenu (not the real program): a menu's slots and stack moves between them. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> f_38839_ = new ArrayList<>();
    public final int f_38840_;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /**
     * Moves stack into slots [start, end) (backwards when reverse): first onto slots holding the same
     * item and tags, then into the first empty slot that accepts it. True when anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41741_() > 1) {
            for (int i = reverse ? end - 1 : start; !stack.m_41619_() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                ItemStack there = slot.m_7993_();
                if (there.m_41619_() || !ItemStack.isSameItemSameTags(stack, there)) {
                    continue;
                }
                int limit = Math.min(slot.m_6641_(), stack.m_41741_());
                int total = there.m_41613_() + stack.m_41613_();
                if (total <= limit) {
                    stack.m_41764_(0);
                    there.m_41764_(total);
                    slot.m_6654_();
                    moved = true;
                } else if (there.m_41613_() < limit) {
                    stack.m_41774_(limit - there.m_41613_());
                    there.m_41764_(limit);
                    slot.m_6654_();
                    moved = true;
                }
            }
        }
        if (!stack.m_41619_()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = f_38839_.get(i);
                if (!slot.m_6657_() && slot.m_5857_(stack)) {
                    int limit = Math.min(slot.m_6641_(), stack.m_41741_());
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), limit)));
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    /** Moves the stack in slot index elsewhere (shift-click); returns what was there, or EMPTY. */
    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    public MenuType<?> getType() {
        return menuType;
    }
}
