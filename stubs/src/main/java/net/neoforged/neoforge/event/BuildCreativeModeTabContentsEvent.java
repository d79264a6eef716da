// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (host API; not the real class): mod bus, collects one tab's extra entries.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }
    /** Adds the item to the tab itself (A's CreativeModeTab.accept) and to entries(). */
    public void accept(ItemLike item) {
        ItemStack stack = new ItemStack(item);
        entries.add(stack);
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(tabKey.location());
        if (tab != null) tab.accept(stack.copy());
    }

    /** Stand-in: what listeners added to this tab, in order. */
    public List<ItemStack> entries() { return entries; }
}
