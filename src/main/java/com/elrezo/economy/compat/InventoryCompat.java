/*
 * Static helpers that reach into player inventories, compare item stacks and build ids in the
 * default namespace for the rest of the economy code.
 */
package com.elrezo.economy.compat;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class InventoryCompat {
    private InventoryCompat() {
    }

    /**
     * Returns the inventory's own main-section list, not a copy, so changes to it change the
     * player's inventory.
     */
    public static NonNullList<ItemStack> mainItems(Player player) {
        return player.getInventory().items;
    }

    /**
     * Compares item and components only, so stack counts are ignored.
     */
    public static boolean sameItemAndData(ItemStack first, ItemStack second) {
        return ItemStack.isSameItemSameComponents(first, second);
    }

    public static ResourceLocation vanillaId(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }
}
