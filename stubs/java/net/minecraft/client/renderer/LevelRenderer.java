// Stand-in for the host (Minecraft): the level renderer, which draws nothing here.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
