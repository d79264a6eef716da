// Stand-in for Minecraft's CreativeModeTab (host API; not the real class): a creative inventory tab and its items.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CreativeModeTab {
    private final List<ItemStack> displayItems = new ArrayList<>();
    private final List<ItemStack> searchItems = new ArrayList<>();

    public Collection<ItemStack> getDisplayItems() { return Collections.unmodifiableList(displayItems); }
    /** The search tab's list is every item (filled by CreativeModeTabs.tryRebuildTabContents); other tabs search their own. */
    public Collection<ItemStack> getSearchTabDisplayItems() {
        return Collections.unmodifiableList(searchItems.isEmpty() ? displayItems : searchItems);
    }

    /** Internal: adds a stack to this tab (what BuildCreativeModeTabContentsEvent.accept does). */
    public void accept(ItemStack stack) {
        if (displayItems.stream().noneMatch(s -> ItemStack.isSameItemSameComponents(s, stack))) {
            displayItems.add(stack);
        }
    }

    void setSearchItems(List<ItemStack> items) {
        searchItems.clear();
        searchItems.addAll(items);
    }
}
