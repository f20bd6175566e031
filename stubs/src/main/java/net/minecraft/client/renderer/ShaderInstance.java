/** Stand-in for Minecraft's ShaderInstance (not the real program): a shader handle; nothing is compiled. */
package net.minecraft.client.renderer;

public class ShaderInstance {
}
