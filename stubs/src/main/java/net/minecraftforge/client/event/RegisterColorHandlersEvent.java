/** Stand-in for Forge's RegisterColorHandlersEvent (not the real program): mods register their tint handlers. */
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public abstract class RegisterColorHandlersEvent extends Event {
    /** Item tints, one handler per item. */
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new ConcurrentHashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item.m_5456_(), color);
            }
        }

        /** Host side: the handler registered for the item, or null. */
        public ItemColor getColor(net.minecraft.world.item.Item item) {
            return colors.get(item);
        }
    }
}
