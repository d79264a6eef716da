// Stand-in for Minecraft's Options (host API; not the real class): only the inventory key binding, on its default E key.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E);
}
