// Stand-in for Minecraft's CreativeModeTabs (host API; not the real class): the vanilla tab keys and the search tab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = create("functional_blocks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = create("ingredients");
    public static final ResourceKey<CreativeModeTab> SEARCH = create("search");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> create(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        BuiltInRegistries.CREATIVE_MODE_TAB.register(id, new CreativeModeTab());
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, id);
    }

    /** Refills the search tab with one stack of every registered item but air, in registry order, then the tabs' own stacks. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider registries) {
        List<ItemStack> all = new ArrayList<>();
        for (Item item : registries.lookupOrThrow(Registries.ITEM)) {
            ItemStack stack = new ItemStack(item);
            if (!stack.isEmpty()) {
                all.add(stack);
            }
        }
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            for (ItemStack stack : tab.getDisplayItems()) {
                if (!stack.getComponentsPatch().isEmpty()) {
                    all.add(stack.copy());
                }
            }
        }
        searchTab().setSearchItems(all);
        return true;
    }

    public static CreativeModeTab searchTab() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.getValue(SEARCH.location());
    }
}
