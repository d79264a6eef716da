// Stand-in for Minecraft's CreativeModeTabs (host API; not the real class): the vanilla tab keys and the search tab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = create("building_blocks", "Building Blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = create("functional_blocks", "Functional Blocks");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = create("tools_and_utilities", "Tools & Utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = create("combat", "Combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = create("food_and_drinks", "Food & Drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = create("ingredients", "Ingredients");
    public static final ResourceKey<CreativeModeTab> SEARCH = create("search", "Search Items");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> create(String path, String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        BuiltInRegistries.CREATIVE_MODE_TAB.register(id, new CreativeModeTab(Component.literal(name)));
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
