// Stand-in for Minecraft's Clearable (host API; not the real class): something whose contents can be emptied.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
