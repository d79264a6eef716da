/*
 * Runs an automated shop terminal with a nine-slot item buffer owned by one player. In sell mode,
 * every 20 server ticks it counts buffered items that match the configured shop entry and asks the
 * shop transaction service to sell up to four batches for the owner. In buy mode, the rising edge
 * of a redstone signal asks the service for one purchase, and a 100-tick cooldown follows a
 * success. The entity passes itself to the service as the storage to draw from or fill, so the
 * service works through countMatchingItems, removeMatchingItems, countSpaceFor and addItems.
 * Automation may insert only sellable matching items in sell mode and may extract only buyable
 * matching items in buy mode.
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

public class Tier2ShopBlockEntity extends CompatBlockEntity implements WorldlyContainer, ShopTransactionService.SellItemStorage, ShopTransactionService.BuyItemStorage {
    /**
     * Size of the buffer; getContainerSize, the item list and the SLOTS table all assume nine
     * slots.
     */
    public static final int BUFFER_SLOTS = 9;
    public static final int PROCESS_INTERVAL_TICKS = 20;
    /**
     * Caps the batches sold per cycle; with a quantity of 16 and 100 matching items, 100 / 16 = 6
     * batches are possible, but only 4 are sold.
     */
    public static final int MAX_BATCHES_PER_PROCESS = 4;
    public static final int BUY_COOLDOWN_TICKS = 100;
    /**
     * Every face exposes the same nine slots, so hoppers on any side reach the whole buffer.
     */
    private static final int[] SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    private final NonNullList<ItemStack> items = NonNullList.withSize(BUFFER_SLOTS, ItemStack.EMPTY);
    private UUID ownerUuid;
    private String ownerName = "";
    private ShopBlockMode mode = ShopBlockMode.SELL;
    private String configuredCategoryId = "";
    private String configuredItemId = "";
    /**
     * Advances only in sell mode and is reset to zero each time a sale cycle runs.
     */
    private int tickCounter;
    /**
     * Counts down in both modes, but only buy mode checks it, to space out successful purchases.
     */
    private int buyCooldownTicks;
    /**
     * Signal state seen on the previous buy-mode tick; it is saved so that after a reload a signal
     * that is still on is not taken as a new rising edge.
     */
    private boolean wasPowered;

    public Tier2ShopBlockEntity(BlockPos pos, BlockState blockState) {
        super(ShopBlockEntityTypes.tier2(), pos, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, Tier2ShopBlockEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }

        // Marking the entity changed when the cooldown ends makes sure the zero value is saved.
        if (blockEntity.buyCooldownTicks > 0) {
            blockEntity.buyCooldownTicks--;

            if (blockEntity.buyCooldownTicks == 0) {
                blockEntity.setChanged();
            }
        }

        if (blockEntity.mode == ShopBlockMode.BUY) {
            boolean powered = level.hasNeighborSignal(pos);

            // A purchase is triggered on the rising edge of the redstone signal
            if (powered && !blockEntity.wasPowered && blockEntity.buyCooldownTicks <= 0) {
                // The cooldown is set only when the purchase succeeds, so a failed attempt can be
                // retried on the next rising edge.
                if (blockEntity.processBuy()) {
                    blockEntity.buyCooldownTicks = BUY_COOLDOWN_TICKS;
                    blockEntity.setChanged();
                }
            }

            // The stored signal state updates whether or not a purchase ran, so holding the signal
            // on triggers only one attempt.
            if (blockEntity.wasPowered != powered) {
                blockEntity.wasPowered = powered;
                blockEntity.setChanged();
            }

            return;
        }

        blockEntity.tickCounter++;

        if (blockEntity.tickCounter < PROCESS_INTERVAL_TICKS) {
            return;
        }

        // Resetting here makes sales run once every PROCESS_INTERVAL_TICKS ticks rather than on
        // every tick after the first interval.
        blockEntity.tickCounter = 0;
        blockEntity.processSales();
    }

    public void setOwner(UUID ownerUuid, String ownerName) {
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.setChanged();
    }

    /**
     * The first player to claim takes an unowned shop; if the owner is already set but has no
     * stored name, the owner's current name fills it in, and any other player changes nothing.
     */
    public void claimOwnerIfMissing(Player player) {
        if (player == null) {
            return;
        }

        if (this.ownerUuid == null) {
            this.setOwner(player.getUUID(), player.getName().getString());
        } else if (this.ownerUuid.equals(player.getUUID()) && this.ownerName.isBlank()) {
            this.ownerName = player.getName().getString();
            this.setChanged();
        }
    }

    public UUID getOwnerUuid() {
        return this.ownerUuid;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public ShopBlockMode getMode() {
        return this.mode;
    }

    public String getConfiguredCategoryId() {
        return this.configuredCategoryId;
    }

    public String getConfiguredItemId() {
        return this.configuredItemId;
    }

    /**
     * Null arguments fall back to SELL and empty ids. Clearing wasPowered means that switching to
     * BUY while a signal is already on makes the next tick see a rising edge and attempt a
     * purchase.
     */
    public void configure(ShopBlockMode mode, String categoryId, String itemId) {
        this.mode = mode == null ? ShopBlockMode.SELL : mode;
        this.configuredCategoryId = categoryId == null ? "" : categoryId;
        this.configuredItemId = itemId == null ? "" : itemId;
        this.wasPowered = false;
        this.setChanged();
    }

    /**
     * Only a non-empty stack, in sell mode, whose item and data match a sellable configured entry,
     * is accepted.
     */
    public boolean acceptsItem(ItemStack stack) {
        if (stack.isEmpty() || this.mode != ShopBlockMode.SELL) {
            return false;
        }

        ShopEntry entry = this.getConfiguredSellEntry();
        return entry != null && InventoryCompat.sameItemAndData(stack, entry.templateStack());
    }

    /**
     * Clearing after dropping empties the buffer so the dropped stacks are no longer held by the
     * entity.
     */
    public void dropBufferContents(Level level, BlockPos pos) {
        Containers.dropContents(level, pos, this);
        this.clearContent();
    }

    @Override
    protected void handleRemoval(Level level, BlockPos pos) {
        this.dropBufferContents(level, pos);
    }

    private void processSales() {
        // No sale is tried without an owner or a complete configuration; an entry with a quantity
        // of zero or less is also skipped, which avoids dividing by zero below.
        if (this.ownerUuid == null || this.configuredCategoryId.isEmpty() || this.configuredItemId.isEmpty()) {
            return;
        }

        ShopEntry entry = this.getConfiguredSellEntry();

        if (entry == null || entry.getQuantity() <= 0) {
            return;
        }

        int matchingItemCount = this.countMatchingItems(entry);
        // Only whole batches are sold; 35 matching items with a quantity of 16 give 2 batches,
        // leaving 3 items in the buffer.
        int possibleBatches = matchingItemCount / entry.getQuantity();
        int tradeCount = Math.min(possibleBatches, MAX_BATCHES_PER_PROCESS);

        if (tradeCount <= 0) {
            return;
        }

        // The entity passes itself as the sell storage, so the service takes the sold items from
        // this buffer through countMatchingItems and removeMatchingItems.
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
            this.setChanged();
        }
    }

    /**
     * Requests exactly one purchase; the result decides whether tick starts the cooldown.
     */
    private boolean processBuy() {
        if (this.ownerUuid == null || this.configuredCategoryId.isEmpty() || this.configuredItemId.isEmpty()) {
            return false;
        }

        // The entity passes itself as the buy storage, which gives the service countSpaceFor and
        // addItems on this buffer.
        ShopTransactionService.BuyResult result = MiguelEconomy.getShopTransactionService().buy(
                this.configuredCategoryId,
                this.configuredItemId,
                0L,
                1,
                false,
                this.ownerUuid,
                this.ownerName,
                this
        );

        if (result.success()) {
            this.setChanged();
        }

        return result.success();
    }

    /**
     * Returns the configured entry only if that entry allows selling; otherwise null.
     */
    private ShopEntry getConfiguredSellEntry() {
        ShopEntry entry = this.getConfiguredEntry();
        return entry != null && entry.isCanSell() ? entry : null;
    }

    /**
     * Returns the configured entry only if that entry allows buying; otherwise null.
     */
    private ShopEntry getConfiguredBuyEntry() {
        ShopEntry entry = this.getConfiguredEntry();
        return entry != null && entry.isCanBuy() ? entry : null;
    }

    /**
     * The entry is looked up again on each call, so changes to the shop catalogue take effect
     * without reconfiguring the block.
     */
    private ShopEntry getConfiguredEntry() {
        if (this.configuredCategoryId.isEmpty() || this.configuredItemId.isEmpty()) {
            return null;
        }

        return MiguelEconomy.getShopService().findEntry(this.configuredCategoryId, this.configuredItemId);
    }

    @Override
    protected void saveData(TagWriter writer) {
        // The owner key is written only when an owner is set.
        if (this.ownerUuid != null) {
            writer.putUuid("OwnerUuid", this.ownerUuid);
        }

        writer.putString("OwnerName", this.ownerName);
        writer.putString("Mode", this.mode.getId());
        writer.putString("ConfiguredCategoryId", this.configuredCategoryId);
        writer.putString("ConfiguredItemId", this.configuredItemId);
        writer.putInt("TickCounter", this.tickCounter);
        writer.putInt("BuyCooldownTicks", this.buyCooldownTicks);
        writer.putBoolean("WasPowered", this.wasPowered);
        writer.saveItems(this.items);
    }

    @Override
    protected void loadData(TagReader reader) {
        this.ownerUuid = reader.getUuid("OwnerUuid");
        this.ownerName = reader.getString("OwnerName", "");
        this.mode = ShopBlockMode.fromId(reader.getString("Mode", ""));
        this.configuredCategoryId = reader.getString("ConfiguredCategoryId", "");
        this.configuredItemId = reader.getString("ConfiguredItemId", "");
        // The tick counter and cooldown are restored, so a cycle or cooldown in progress resumes
        // after a reload instead of starting over.
        this.tickCounter = reader.getInt("TickCounter", 0);
        this.buyCooldownTicks = reader.getInt("BuyCooldownTicks", 0);
        this.wasPowered = reader.getBoolean("WasPowered", false);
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
        // Out-of-range slots give an empty stack instead of throwing.
        return slot >= 0 && slot < this.items.size() ? this.items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = ContainerHelper.removeItem(this.items, slot, amount);

        if (!removed.isEmpty()) {
            this.setChanged();
        }

        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Unlike removeItem, this does not mark the entity changed.
        return ContainerHelper.takeItem(this.items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= this.items.size()) {
            return;
        }

        this.items.set(slot, stack);

        if (!stack.isEmpty() && stack.getCount() > this.getMaxStackSize()) {
            stack.setCount(this.getMaxStackSize());
        }

        this.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // The limit of 64.0 is a squared distance, so players must be within 8 blocks of the block
        // centre.
        return this.level != null && !this.isRemoved() && player.distanceToSqr(this.worldPosition.getX() + 0.5D, this.worldPosition.getY() + 0.5D, this.worldPosition.getZ() + 0.5D) <= 64.0D;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < this.items.size() && this.acceptsItem(stack);
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < this.items.size(); i++) {
            this.items.set(i, ItemStack.EMPTY);
        }

        this.setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return this.canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        // Extraction is allowed only in buy mode, and only for stacks that match a buyable
        // configured entry, so purchased goods can leave by hopper but other items cannot.
        if (slot < 0 || slot >= this.items.size() || stack.isEmpty() || this.mode != ShopBlockMode.BUY) {
            return false;
        }

        ShopEntry entry = this.getConfiguredBuyEntry();
        return entry != null && InventoryCompat.sameItemAndData(stack, entry.templateStack());
    }

    @Override
    public int countMatchingItems(ShopEntry entry) {
        int found = 0;
        ItemStack target = entry.templateStack();

        for (ItemStack stack : this.items) {
            if (!stack.isEmpty() && InventoryCompat.sameItemAndData(stack, target)) {
                found += stack.getCount();
            }
        }

        return found;
    }

    @Override
    public ShopTransactionService.RemovedItems removeMatchingItems(ShopEntry entry, int count) {
        int remaining = count;
        List<RemovedItem> removedItems = new ArrayList<>();
        ItemStack target = entry.templateStack();

        for (int i = 0; i < this.items.size() && remaining > 0; i++) {
            ItemStack stack = this.items.get(i);

            if (stack.isEmpty() || !InventoryCompat.sameItemAndData(stack, target)) {
                continue;
            }

            int toRemove = Math.min(stack.getCount(), remaining);
            stack.shrink(toRemove);

            if (stack.isEmpty()) {
                this.items.set(i, ItemStack.EMPTY);
            }

            removedItems.add(new RemovedItem(i, toRemove));
            remaining -= toRemove;
        }

        this.setChanged();

        // Not enough items: put back what was taken and report failure
        if (remaining > 0) {
            this.restoreRemovedItems(entry, removedItems);
            return null;
        }

        // The returned handle lets the caller undo the removal
        return () -> this.restoreRemovedItems(entry, removedItems);
    }

    @Override
    public long countSpaceFor(ShopEntry entry) {
        ItemStack template = entry.templateStack();
        long freeSpace = 0L;

        for (ItemStack stack : this.items) {
            if (stack.isEmpty()) {
                freeSpace += template.getMaxStackSize();
            } else if (InventoryCompat.sameItemAndData(stack, template)) {
                freeSpace += Math.max(0, stack.getMaxStackSize() - stack.getCount());
            }
        }

        return freeSpace;
    }

    @Override
    public boolean addItems(ShopEntry entry, int count) {
        ItemStack template = entry.templateStack();
        List<ItemStack> before = new ArrayList<>(this.items.size());

        for (ItemStack stack : this.items) {
            before.add(stack.copy());
        }

        int remaining = count;

        // Top up existing matching stacks first, then fill empty slots
        for (int i = 0; i < this.items.size() && remaining > 0; i++) {
            ItemStack stack = this.items.get(i);

            if (stack.isEmpty() || !InventoryCompat.sameItemAndData(stack, template)) {
                continue;
            }

            // Headroom is clamped at zero so a stack already over its maximum adds nothing.
            int toAdd = Math.min(Math.max(0, stack.getMaxStackSize() - stack.getCount()), remaining);

            if (toAdd > 0) {
                stack.grow(toAdd);
                remaining -= toAdd;
            }
        }

        for (int i = 0; i < this.items.size() && remaining > 0; i++) {
            ItemStack stack = this.items.get(i);

            if (!stack.isEmpty()) {
                continue;
            }

            // Each empty slot gets a new stack from the template holding at most one full stack,
            // so 150 items of a 64-stack item fill 64, 64 and 22.
            int toAdd = Math.min(template.getMaxStackSize(), remaining);
            this.items.set(i, entry.templateStack(toAdd));
            remaining -= toAdd;
        }

        // Not everything fit: roll back to the snapshot
        if (remaining > 0) {
            // Rolling back puts the copies in place, leaving the buffer as it was before the call;
            // setChanged is not needed because nothing has changed.
            for (int i = 0; i < this.items.size(); i++) {
                this.items.set(i, before.get(i));
            }

            return false;
        }

        this.setChanged();
        return true;
    }

    /**
     * Puts each recorded amount back in its original slot: an empty slot gets a new template
     * stack, a matching stack grows, and a slot holding a different item is left as it is.
     */
    private void restoreRemovedItems(ShopEntry entry, List<RemovedItem> removedItems) {
        for (RemovedItem removedItem : removedItems) {
            ItemStack restored = entry.templateStack(removedItem.count());
            ItemStack stack = this.items.get(removedItem.slot());

            if (stack.isEmpty()) {
                this.items.set(removedItem.slot(), restored);
            } else if (InventoryCompat.sameItemAndData(stack, restored)) {
                stack.grow(removedItem.count());
            }
        }

        this.setChanged();
    }

    /**
     * One slot's share of a removal, kept so the removal can be undone slot by slot.
     */
    private record RemovedItem(int slot, int count) {
    }
}
