// Stand-in for Minecraft's TooltipFlag (host API; not the real class): how detailed a tooltip is (only the normal one here).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() { };
}
