// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (host API; not the real class): mod bus, adds the mod's items to one tab.
package net.neoforged.neoforge.event;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }
    /** Adds the item to the tab itself (CreativeModeTab.accept). */
    public void accept(ItemLike item) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(tabKey.location());
        if (tab != null) tab.accept(new ItemStack(item));
    }
}
