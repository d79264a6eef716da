/*
 * Copies the slots of the list that InventoryCompat.mainItems returns and writes them back, so a
 * stack can be added to a player's inventory completely or not at all. addAllOrNothing snapshots
 * the list and the offhand first, and restores both if any items are left over.
 */
package com.elrezo.economy.util;

import com.elrezo.economy.compat.InventoryCompat;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class InventoryTx {
    private InventoryTx() {}

    public static ItemStack[] snapshot(ServerPlayer player) {
        NonNullList<ItemStack> items = InventoryCompat.mainItems(player);
        ItemStack[] copy = new ItemStack[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Each stack is copied so later changes to live slots don't alter the snapshot.
            copy[i] = items.get(i).copy();
        }
        return copy;
    }

    public static void restore(ServerPlayer player, ItemStack[] snapshot) {
        NonNullList<ItemStack> items = InventoryCompat.mainItems(player);
        // Only slots present in both are written, so a snapshot of another size restores just the
        // overlap.
        for (int i = 0; i < items.size() && i < snapshot.length; i++) {
            items.set(i, snapshot[i].copy());
        }
        player.getInventory().setChanged();
    }

    public static boolean addAllOrNothing(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return true;
        ItemStack[] before = snapshot(player);
        // add() also tops up a matching stack in the offhand, so the rollback puts that back too.
        ItemStack offhandBefore = player.getItemInHand(InteractionHand.OFF_HAND).copy();
        // The copy shrinks as items are placed, leaving the caller's stack untouched.
        ItemStack toAdd = stack.copy();
        // A partial add fails: 64 items with room for 40 leaves 24, so the inventory is rolled
        // back.
        if (player.getInventory().add(toAdd) && toAdd.isEmpty()) {
            player.getInventory().setChanged();
            return true;
        }
        // rollback
        restore(player, before);
        player.setItemInHand(InteractionHand.OFF_HAND, offhandBefore);
        return false;
    }
}
