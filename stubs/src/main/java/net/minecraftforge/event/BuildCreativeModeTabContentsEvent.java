/** Stand-in for Forge's BuildCreativeModeTabContentsEvent (not the real program): a creative tab's contents are being built. */
package net.minecraftforge.event;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab) {
    }
}
