/*
 * Builds a list of distinct single-item stacks for a client-side catalog, along with the lowercase
 * text used to search it. itemVariants first takes the creative search tab's stacks, which may
 * carry component data. It then adds one plain stack for each registered item. Both passes are
 * keyed by variantKey, so a plain stack already seen in the creative pass is not added again, and
 * the order of first appearance is kept. searchText joins the id, the display name and, for stacks
 * with component changes, the tooltip lines.
 */
package com.elrezo.economy.compat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCatalogCompat {
    private ItemCatalogCompat() {
    }

    public static List<ItemStack> itemVariants() {
        Map<String, ItemStack> variants = new LinkedHashMap<>();

        for (ItemStack stack : creativeVariants()) {
            if (stack.isEmpty()) {
                continue;
            }

            // The copy keeps setCount from changing the stack the creative tab holds.
            ItemStack variant = stack.copy();
            variant.setCount(1);
            // putIfAbsent keeps the first stack for each key, so creative-tab entries win over the
            // registry pass.
            variants.putIfAbsent(variantKey(variant), variant);
        }

        for (Item item : RegistryCompat.items()) {
            ItemStack variant = new ItemStack(item);
            // Skips items whose default stack counts as empty, such as air.
            if (variant.isEmpty()) {
                continue;
            }
            variants.putIfAbsent(variantKey(variant), variant);
        }

        // Returns an unmodifiable list in insertion order.
        return List.copyOf(variants.values());
    }

    public static String searchText(ItemStack stack) {
        StringBuilder text = new StringBuilder();
        text.append(RegistryCompat.itemKey(stack.getItem()));
        text.append(' ').append(stack.getHoverName().getString());

        // Plain stacks skip the tooltip lookup; only stacks with component changes add tooltip
        // text.
        if (!stack.getComponentsPatch().isEmpty()) {
            Minecraft minecraft = Minecraft.getInstance();
            try {
                List<Component> tooltip = Screen.getTooltipFromItem(minecraft, stack);
                for (Component line : tooltip) {
                    text.append(' ').append(line.getString());
                }
            } catch (Exception ignored) {
                // Tooltip lines are optional search text; fall back to id and name.
            }
        }

        // Locale.ROOT makes the lowercasing independent of the user's locale. For example,
        // "minecraft:stone Stone" becomes "minecraft:stone stone".
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static Iterable<ItemStack> creativeVariants() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player or level, for example at the title screen, the catalog falls back to
        // registry items only.
        if (minecraft.player == null || minecraft.level == null) {
            return List.of();
        }

        try {
            // Rebuilds the tab contents for the player's enabled features, operator-block
            // permission and registries before the search tab is read.
            CreativeModeTabs.tryRebuildTabContents(
                    minecraft.player.connection.enabledFeatures(),
                    minecraft.player.canUseGameMasterBlocks(),
                    minecraft.level.registryAccess());
            return CreativeModeTabs.searchTab().getSearchTabDisplayItems();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * A plain diamond sword gives "minecraft:diamond_sword|"; a stack with component changes
     * appends the patch's string form after the bar.
     */
    private static String variantKey(ItemStack stack) {
        DataComponentPatch components = stack.getComponentsPatch();
        return RegistryCompat.itemKey(stack.getItem()) + "|" + (components.isEmpty() ? "" : components);
    }
}
