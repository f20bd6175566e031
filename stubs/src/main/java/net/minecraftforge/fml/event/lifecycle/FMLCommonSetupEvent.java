/** Stand-in for Forge's FMLCommonSetupEvent (not the real program): setup for both sides. */
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
