// Stand-in for Minecraft's player Inventory (host API; not the real class): 36 live main slots, 0-8 the hotbar.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) { this.player = player; }

    public ItemStack getSelected() { return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY; }

    /**
     * Merges into matching stacks (selected slot, then the offhand, as vanilla), then fills empty slots. Shrinks the argument
     * by what went in; true when anything went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        merge(selected, stack);
        merge(player.getItemInHand(InteractionHand.OFF_HAND), stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) merge(i, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        return stack.getCount() < before;
    }

    private void merge(int slot, ItemStack stack) {
        merge(items.get(slot), stack);
    }

    private static void merge(ItemStack existing, ItemStack stack) {
        if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) return;
        int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
        if (moved > 0) { existing.grow(moved); stack.shrink(moved); }
    }

    public void setChanged() { }
}
