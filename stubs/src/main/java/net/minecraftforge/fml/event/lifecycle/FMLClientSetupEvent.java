/** Stand-in for Forge's FMLClientSetupEvent (not the real program): setup for the client side. */
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
