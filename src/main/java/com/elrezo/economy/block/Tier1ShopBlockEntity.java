/*
 * Runs an automatic sell point: a nine-slot buffer accepts only items that match the shop entry
 * picked by configure, and every 20 server ticks the owner sells up to four batches of them. The
 * sale goes through the shop transaction service, which gets this object as its item storage. The
 * service uses countMatchingItems and removeMatchingItems on that storage, and the undo handle
 * from removeMatchingItems puts the taken items back. Automation may insert through any face but
 * can never extract. Owner, configuration, tick progress and buffer contents are written by
 * saveData and read back by loadData.
 */
package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.CompatBlockEntity;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.TagReader;
import com.elrezo.economy.compat.TagWriter;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopTransactionService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Tier1ShopBlockEntity extends CompatBlockEntity implements WorldlyContainer, ShopTransactionService.SellItemStorage {
    public static final int BUFFER_SLOTS = 9;
    public static final int PROCESS_INTERVAL_TICKS = 20;
    /**
     * Caps one processing run: with an entry quantity of 16, at most 64 items leave the buffer per
     * run.
     */
    public static final int MAX_BATCHES_PER_PROCESS = 4;
    /**
     * Lists all nine buffer indices, and it is returned for every face.
     */
    private static final int[] SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    private final NonNullList<ItemStack> items = NonNullList.withSize(BUFFER_SLOTS, ItemStack.EMPTY);

    private UUID ownerUuid;
    private String ownerName = "";
    private String configuredCategoryId = "";
    private String configuredItemId = "";
    /**
     * Counts server ticks since the last sale attempt; it is saved so the interval carries on
     * after a reload.
     */
    private int tickCounter;

    public Tier1ShopBlockEntity(BlockPos pos, BlockState blockState) {
        super(ShopBlockEntityTypes.tier1(), pos, blockState);
    }

    /**
     * Sales run on the 20th server tick call, then the counter resets to 0, so selling happens
     * once every 20 ticks. Client-side calls return without counting.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, Tier1ShopBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }
        blockEntity.tickCounter++;
        if (blockEntity.tickCounter < PROCESS_INTERVAL_TICKS) {
            return;
        }
        blockEntity.tickCounter = 0;
        blockEntity.processSales();
    }

    public void setOwner(UUID ownerUuid, String ownerName) {
        this.ownerUuid = ownerUuid;
        // A null name is stored as an empty string, so the name field is never null.
        this.ownerName = ownerName == null ? "" : ownerName;
        setChanged();
    }

    public UUID getOwnerUuid() {
        return this.ownerUuid;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public String getConfiguredCategoryId() {
        return this.configuredCategoryId;
    }

    public String getConfiguredItemId() {
        return this.configuredItemId;
    }

    public void configure(String categoryId, String itemId) {
        // Null ids become empty strings, which processSales and getConfiguredSellEntry treat as
        // not configured.
        this.configuredCategoryId = categoryId == null ? "" : categoryId;
        this.configuredItemId = itemId == null ? "" : itemId;
        setChanged();
    }

    /**
     * Accepts a stack only when a sellable entry is configured and the stack matches its template
     * item and data. With no such entry, canPlaceItem rejects every stack and the buffer cannot be
     * filled.
     */
    public boolean acceptsItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        ShopEntry entry = getConfiguredSellEntry();
        return entry != null && InventoryCompat.sameItemAndData(stack, entry.templateStack());
    }

    public void dropBufferContents(Level level, BlockPos pos) {
        // Each slot is emptied after dropping, so the buffer no longer holds the stacks that went
        // into the world.
        Containers.dropContents(level, pos, this);
        clearContent();
    }

    @Override
    protected void handleRemoval(Level level, BlockPos pos) {
        dropBufferContents(level, pos);
    }

    /**
     * The number of batches is the matching count divided by the entry quantity, capped at four.
     * With quantity 16 and 70 matching items, 70 / 16 = 4 batches. With 130 items, 8 batches are
     * capped to 4. With 10 items there are 0 batches and nothing is sold.
     */
    private void processSales() {
        if (this.ownerUuid == null || this.configuredCategoryId.isEmpty() || this.configuredItemId.isEmpty()) {
            return;
        }
        ShopEntry entry = getConfiguredSellEntry();
        // A quantity of zero or less stops here, which also keeps the division below from running
        // with a zero divisor.
        if (entry == null || entry.getQuantity() <= 0) {
            return;
        }
        int matchingItemCount = countMatchingItems(entry);
        int possibleBatches = matchingItemCount / entry.getQuantity();
        int tradeCount = Math.min(possibleBatches, MAX_BATCHES_PER_PROCESS);
        if (tradeCount <= 0) {
            return;
        }
        // Passes this block entity as the storage, so the service counts and takes the items from
        // this buffer on the owner's behalf.
        ShopTransactionService.SellResult result = MiguelEconomy.getShopTransactionService().sell(
                this.configuredCategoryId,
                this.configuredItemId,
                0L,
                tradeCount,
                false,
                this.ownerUuid,
                this.ownerName,
                this
        );
        if (result.success()) {
            setChanged();
        }
    }

    /**
     * Returns null when either id is empty, when the shop service finds no entry, or when the
     * entry does not allow selling.
     */
    private ShopEntry getConfiguredSellEntry() {
        if (this.configuredCategoryId.isEmpty() || this.configuredItemId.isEmpty()) {
            return null;
        }
        ShopEntry entry = MiguelEconomy.getShopService().findEntry(this.configuredCategoryId, this.configuredItemId);
        if (entry == null || !entry.isCanSell()) {
            return null;
        }
        return entry;
    }

    @Override
    protected void saveData(TagWriter writer) {
        // The UUID key is written only when an owner is set.
        if (this.ownerUuid != null) {
            writer.putUuid("OwnerUuid", this.ownerUuid);
        }
        writer.putString("OwnerName", this.ownerName);
        writer.putString("ConfiguredCategoryId", this.configuredCategoryId);
        writer.putString("ConfiguredItemId", this.configuredItemId);
        writer.putInt("TickCounter", this.tickCounter);
        writer.saveItems(this.items);
    }

    @Override
    protected void loadData(TagReader reader) {
        this.ownerUuid = reader.getUuid("OwnerUuid");
        this.ownerName = reader.getString("OwnerName", "");
        this.configuredCategoryId = reader.getString("ConfiguredCategoryId", "");
        this.configuredItemId = reader.getString("ConfiguredItemId", "");
        this.tickCounter = reader.getInt("TickCounter", 0);
        reader.loadItems(this.items);
    }

    @Override
    public int getContainerSize() {
        return BUFFER_SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : this.items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // An index outside 0 to 8 yields the empty stack instead of throwing.
        return slot >= 0 && slot < this.items.size() ? this.items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(this.items, slot, amount);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Unlike removeItem, taking a whole slot here does not mark the block entity changed.
        return ContainerHelper.takeItem(this.items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= this.items.size()) {
            return;
        }
        this.items.set(slot, stack);
        // The stored stack object itself is cut down to the container's maximum, so the slot never
        // holds more than that.
        if (!stack.isEmpty() && stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Squared distance from the block centre must be at most 64, so the player has to be
        // within 8 blocks.
        return this.level != null
                && !this.isRemoved()
                && player.distanceToSqr(
                this.worldPosition.getX() + 0.5,
                this.worldPosition.getY() + 0.5,
                this.worldPosition.getZ() + 0.5
        ) <= 64.0;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < this.items.size() && acceptsItem(stack);
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < this.items.size(); i++) {
            this.items.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every side exposes the same nine slots.
        return SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        // Nothing can be pulled out through any face, so items leave the buffer only by sale, by
        // removeItem, or by being dropped.
        return false;
    }

    @Override
    public int countMatchingItems(ShopEntry entry) {
        int total = 0;
        ItemStack template = entry.templateStack();
        for (ItemStack stack : this.items) {
            if (!stack.isEmpty() && InventoryCompat.sameItemAndData(stack, template)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    // Returns null (after putting everything back) if the buffer holds too few matching items;
    // otherwise returns a handle that undoes the removal.
    @Override
    public ShopTransactionService.RemovedItems removeMatchingItems(ShopEntry entry, int amount) {
        int remaining = amount;
        List<RemovedItem> removedItems = new ArrayList<>();
        ItemStack template = entry.templateStack();
        // Slots are drained in index order. For 20 items with 16 in slot 0 and 10 in slot 3, it
        // takes 16 from slot 0 and 4 from slot 3, recording (0, 16) and (3, 4).
        for (int i = 0; i < this.items.size() && remaining > 0; i++) {
            ItemStack stack = this.items.get(i);
            if (stack.isEmpty() || !InventoryCompat.sameItemAndData(stack, template)) {
                continue;
            }
            int removeAmount = Math.min(stack.getCount(), remaining);
            stack.shrink(removeAmount);
            if (stack.isEmpty()) {
                // A slot that reaches zero is set back to the shared empty stack.
                this.items.set(i, ItemStack.EMPTY);
            }
            removedItems.add(new RemovedItem(i, removeAmount));
            remaining -= removeAmount;
        }
        setChanged();
        if (remaining > 0) {
            restoreRemovedItems(entry, removedItems);
            return null;
        }
        // The returned handle replays the same recorded removals, so calling it after a failed
        // sale puts each counted item back where it came from.
        return () -> restoreRemovedItems(entry, removedItems);
    }

    /**
     * Rebuilds each recorded amount from the entry template. An empty slot gets the new stack, and
     * a slot holding the same item and data grows by that count.
     */
    private void restoreRemovedItems(ShopEntry entry, List<RemovedItem> removedItems) {
        for (RemovedItem removedItem : removedItems) {
            ItemStack restored = entry.templateStack(removedItem.count());
            ItemStack current = this.items.get(removedItem.slot());
            if (current.isEmpty()) {
                this.items.set(removedItem.slot(), restored);
            } else if (InventoryCompat.sameItemAndData(current, restored)) {
                current.grow(removedItem.count());
            }
        }
        setChanged();
    }

    /**
     * Records one slot index and how many items were taken from it.
     */
    private record RemovedItem(int slot, int count) {
    }
}
