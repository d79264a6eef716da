/*
 * Serves player shop requests: it builds per-player snapshots of prices, balance and held item
 * counts, runs buys and sells through the transaction service against the player's main inventory,
 * and configures owned shop blocks. Each snapshot builder records in a per-player map how to
 * rebuild itself. After a trade, handleBuy and handleSell replay that recorded builder, so the
 * refreshed view matches what the player had open. Inventory reaches the transaction service only
 * through two small adapter classes. Every public instance method is synchronized on the handler,
 * so the view map and the trade steps never interleave between callers.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.block.ShopBlockMode;
import com.elrezo.economy.block.Tier1ShopBlockEntity;
import com.elrezo.economy.block.Tier2ShopBlockEntity;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.util.InventoryTx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ShopActionHandler {
    private final ShopService shopService;
    private final ShopPriceService shopPriceService;
    private final EconomyService economyService;
    private final ShopTransactionService shopTransactionService;
    // How each player's last shop view was built (full shop, one category or NPC inline items), so a
    // trade refreshes that same view.
    private final Map<UUID, Function<ServerPlayer, ShopSnapshot>> openViews = new HashMap<>();

    public ShopActionHandler(
            ShopService shopService,
            ShopPriceService shopPriceService,
            EconomyService economyService,
            ShopTransactionService shopTransactionService
    ) {
        this.shopService = shopService;
        this.shopPriceService = shopPriceService;
        this.economyService = economyService;
        this.shopTransactionService = shopTransactionService;
    }

    public synchronized ShopSnapshot createSnapshot(ServerPlayer player) {
        // A method reference, so each refresh reruns the whole build, with current prices and item
        // counts, for whichever player is passed in.
        openViews.put(player.getUUID(), this::createSnapshot);
        List<ShopCategory> playerCategories = new ArrayList<>();

        for (ShopCategory category : shopService.getCategories()) {
            List<ShopEntry> playerEntries = new ArrayList<>();

            for (ShopEntry entry : category.getItems()) {
                ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
                playerEntries.add(entry.forSnapshot(
                        prices.buyPrice(),
                        prices.sellPrice(),
                        entry.isCanBuy(),
                        entry.isCanSell(),
                        countMatchingItems(player, entry)
                ));
            }

            playerCategories.add(new ShopCategory(
                    category.getId(),
                    category.getName(),
                    category.getIconId(),
                    category.getIcon(),
                    playerEntries
            ));
        }

        return new ShopSnapshot(
                playerCategories,
                economyService.getBalance(player.getUUID()),
                economyService.getConfig().getCurrencySymbol(),
                economyService.getConfig().getCurrencyName(),
                economyService.moneyStyle()
        );
    }

    /**
     * The lambda captures this category object, so a refresh reprices the entries of that same
     * instance rather than looking the category up again in the shop service.
     */
    public synchronized ShopSnapshot createSnapshotForCategory(ServerPlayer player, ShopCategory category) {
        openViews.put(player.getUUID(), viewer -> createSnapshotForCategory(viewer, category));
        List<ShopEntry> playerEntries = new ArrayList<>();

        for (ShopEntry entry : category.getItems()) {
            ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
            playerEntries.add(entry.forSnapshot(
                    prices.buyPrice(),
                    prices.sellPrice(),
                    entry.isCanBuy(),
                    entry.isCanSell(),
                    countMatchingItems(player, entry)
            ));
        }

        ShopCategory playerCategory = new ShopCategory(
                category.getId(),
                category.getName(),
                category.getIconId(),
                category.getIcon(),
                playerEntries
        );

        return new ShopSnapshot(
                List.of(playerCategory),
                economyService.getBalance(player.getUUID()),
                economyService.getConfig().getCurrencySymbol(),
                economyService.getConfig().getCurrencyName(),
                economyService.moneyStyle()
        );
    }

    /**
     * Prices come straight from the entries' own buy and sell prices and skip the dynamic price
     * service. The items are wrapped in a synthetic category with id "npc_shop", titled by
     * shopName.
     */
    public synchronized ShopSnapshot createInlineSnapshot(ServerPlayer player, String shopName, List<ShopEntry> items) {
        openViews.put(player.getUUID(), viewer -> createInlineSnapshot(viewer, shopName, items));
        List<ShopEntry> playerEntries = new ArrayList<>();
        for (ShopEntry entry : items) {
            playerEntries.add(entry.forSnapshot(
                    entry.getBuyPrice(),
                    entry.getSellPrice(),
                    entry.isCanBuy(),
                    entry.isCanSell(),
                    countMatchingItems(player, entry)
            ));
        }
        // The icon is resolved from the vanilla emerald id on every build, and its id string is
        // stored alongside it.
        ResourceLocation iconId = InventoryCompat.vanillaId("emerald");
        Item icon = RegistryCompat.itemById(iconId);
        ShopCategory inlineCategory = new ShopCategory(
                "npc_shop",
                shopName,
                iconId.toString(),
                icon,
                playerEntries
        );
        return new ShopSnapshot(
                List.of(inlineCategory),
                economyService.getBalance(player.getUUID()),
                economyService.getConfig().getCurrencySymbol(),
                economyService.getConfig().getCurrencyName(),
                economyService.moneyStyle()
        );
    }

    /**
     * Tier 1 blocks always report tier 1 and SELL mode, because only Tier 2 entities carry a mode.
     */
    public synchronized ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(BlockPos pos, Tier1ShopBlockEntity blockEntity) {
        return createShopBlockConfigSnapshot(
                pos,
                blockEntity.getConfiguredCategoryId(),
                blockEntity.getConfiguredItemId(),
                blockEntity.getOwnerName(),
                1,
                ShopBlockMode.SELL
        );
    }

    public synchronized ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(BlockPos pos, Tier2ShopBlockEntity blockEntity) {
        return createShopBlockConfigSnapshot(
                pos,
                blockEntity.getConfiguredCategoryId(),
                blockEntity.getConfiguredItemId(),
                blockEntity.getOwnerName(),
                2,
                blockEntity.getMode()
        );
    }

    /**
     * Builds the catalog for the block config screen. It keeps only entries tradeable in the
     * block's mode and forces canBuy and canSell to match that mode. The held count is 0 and the
     * balance is 0L because the screen is not tied to a player's inventory or wallet. A category
     * with no selectable entries is still sent, with an empty list.
     */
    private ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(
            BlockPos pos,
            String selectedCategoryId,
            String selectedItemId,
            String ownerName,
            int blockTier,
            ShopBlockMode mode
    ) {
        List<ShopCategory> selectableCategories = new ArrayList<>();
        for (ShopCategory category : shopService.getCategories()) {
            List<ShopEntry> selectableEntries = new ArrayList<>();
            for (ShopEntry entry : category.getItems()) {
                // For example, in BUY mode an entry whose canBuy is false is left out.
                if (!isSelectableForMode(entry, mode)) {
                    continue;
                }
                ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
                selectableEntries.add(entry.forSnapshot(
                        prices.buyPrice(),
                        prices.sellPrice(),
                        mode == ShopBlockMode.BUY,
                        mode == ShopBlockMode.SELL,
                        0
                ));
            }
            selectableCategories.add(new ShopCategory(
                    category.getId(),
                    category.getName(),
                    category.getIconId(),
                    category.getIcon(),
                    selectableEntries
            ));
        }

        return new ShopPackets.ShopBlockConfigSnapshotPayload(
                pos,
                new ShopSnapshot(
                        selectableCategories,
                        0L,
                        economyService.getConfig().getCurrencySymbol(),
                        economyService.getConfig().getCurrencyName(),
                        economyService.moneyStyle()
                ),
                selectedCategoryId,
                selectedItemId,
                ownerName,
                blockTier,
                mode.getId()
        );
    }

    public synchronized void handleShopBlockSelection(ServerPlayer player, BlockPos pos, String categoryId, String itemId, String modeId) {
        // Squared distance to the block's centre (hence the +0.5) is compared with 64, so the
        // limit is 8 blocks.
        if (player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64.0D) {
            player.sendSystemMessage(Component.literal("That shop block is too far away."), false);
            return;
        }

        // Dispatch is by block entity type, and the ownership check comes first for each tier; any
        // other block entity, or none, ends with "not found".
        BlockEntity blockEntity = player.level().getBlockEntity(pos);
        if (blockEntity instanceof Tier1ShopBlockEntity tier1BlockEntity) {
            if (!canConfigure(player, tier1BlockEntity.getOwnerUuid())) {
                sendNotOwner(player, tier1BlockEntity.getOwnerName());
                return;
            }
            handleTier1ShopBlockSelection(player, pos, tier1BlockEntity, categoryId, itemId);
            return;
        }

        if (blockEntity instanceof Tier2ShopBlockEntity tier2BlockEntity) {
            if (!canConfigure(player, tier2BlockEntity.getOwnerUuid())) {
                sendNotOwner(player, tier2BlockEntity.getOwnerName());
                return;
            }
            handleTier2ShopBlockSelection(player, pos, tier2BlockEntity, categoryId, itemId, ShopBlockMode.fromId(modeId));
            return;
        }

        player.sendSystemMessage(Component.literal("Shop Block not found."), false);
    }

    /**
     * Tier 1 can only sell, so the entry must exist and be sellable. On both success and failure
     * the config screen is reopened with a fresh snapshot, so the client shows what is actually
     * stored.
     */
    private void handleTier1ShopBlockSelection(ServerPlayer player, BlockPos pos, Tier1ShopBlockEntity blockEntity, String categoryId, String itemId) {
        ShopEntry entry = shopService.findEntry(categoryId, itemId);
        if (entry == null || !entry.isCanSell()) {
            player.sendSystemMessage(Component.literal("That item cannot be selected for automated selling."), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }

        blockEntity.configure(categoryId, itemId);
        player.sendSystemMessage(Component.literal("Tier 1 Shop Block configured to sell " + entry.getDisplayName() + "."), false);
        ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
    }

    private void handleTier2ShopBlockSelection(ServerPlayer player, BlockPos pos, Tier2ShopBlockEntity blockEntity, String categoryId, String itemId, ShopBlockMode mode) {
        // This runs before any validation, so an unowned block is claimed even when the selection
        // is then rejected.
        blockEntity.claimOwnerIfMissing(player);
        // A blank or null category or item means the mode alone is changing; it is stored with
        // empty ids and the player is told to pick an item.
        if (categoryId == null || categoryId.isBlank() || itemId == null || itemId.isBlank()) {
            blockEntity.configure(mode, "", "");
            player.sendSystemMessage(Component.literal("Tier 2 Shop Block set to " + mode.getDisplayName() + " Mode. Select a shop item."), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }

        ShopEntry entry = shopService.findEntry(categoryId, itemId);
        if (entry == null || !isSelectableForMode(entry, mode)) {
            // The verb is the lowercased mode display name plus "ing"; for example, a display name
            // "Sell" gives "selling".
            player.sendSystemMessage(Component.literal("That item cannot be selected for automated " + mode.getDisplayName().toLowerCase() + "ing."), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }

        blockEntity.configure(mode, categoryId, itemId);
        player.sendSystemMessage(Component.literal("Tier 2 Shop Block configured to " + mode.getDisplayName().toLowerCase() + " " + entry.getDisplayName() + "."), false);
        ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
    }

    /**
     * Passes the client's displayed price, the trade count and a storage adapter over this
     * player's inventory to the transaction service, which decides success. The outcome is
     * reported as a chat message, and the view is pushed back through refreshCallback.
     */
    public synchronized void handleBuy(
            ServerPlayer player,
            String categoryId,
            String itemId,
            long displayedPrice,
            int tradeCount,
            Consumer<ShopSnapshot> refreshCallback
    ) {
        ShopTransactionService.BuyResult result = shopTransactionService.buy(
                categoryId,
                itemId,
                displayedPrice,
                tradeCount,
                true,
                player.getUUID(),
                player.getName().getString(),
                new PlayerBuyItemStorage(player)
        );
        if (!result.success()) {
            player.sendSystemMessage(Component.literal(result.message()), false);
            // Every failure except ITEM_NOT_FOUND still refreshes, so the client sees current
            // prices, balance and counts.
            if (result.failure() != ShopTransactionService.BuyFailure.ITEM_NOT_FOUND) {
                refreshCallback.accept(refreshView(player));
            }
            return;
        }

        player.sendSystemMessage(Component.literal(
                "Bought " + formatTradeQuantity(result.entry(), tradeCount, result.totalItemCount())
                        + " for " + economyService.formatCurrencyBalance(result.price())
                        + formatDynamicPriceNote(result.entry(), result.prices())
                        + "."
        ), false);
        refreshCallback.accept(refreshView(player));
    }

    /**
     * Mirrors handleBuy. The sell adapter removes items from the player and hands back an undo
     * callback for the transaction service.
     */
    public synchronized void handleSell(
            ServerPlayer player,
            String categoryId,
            String itemId,
            long displayedPrice,
            int tradeCount,
            Consumer<ShopSnapshot> refreshCallback
    ) {
        ShopTransactionService.SellResult result = shopTransactionService.sell(
                categoryId,
                itemId,
                displayedPrice,
                tradeCount,
                true,
                player.getUUID(),
                player.getName().getString(),
                new PlayerSellItemStorage(player)
        );
        if (!result.success()) {
            player.sendSystemMessage(Component.literal(result.message()), false);
            if (result.failure() != ShopTransactionService.SellFailure.ITEM_NOT_FOUND) {
                refreshCallback.accept(refreshView(player));
            }
            return;
        }

        player.sendSystemMessage(Component.literal(
                "Sold " + formatTradeQuantity(result.entry(), tradeCount, result.totalItemCount())
                        + " for " + economyService.formatCurrencyBalance(result.price())
                        + formatDynamicPriceNote(result.entry(), result.prices())
                        + "."
        ), false);
        refreshCallback.accept(refreshView(player));
    }

    /**
     * Rebuilds the view this player last opened; the full shop if none was opened.
     */
    private ShopSnapshot refreshView(ServerPlayer player) {
        // Applying a stored builder calls openViews.put again with an equivalent builder, so the
        // recorded view persists across refreshes.
        return openViews.getOrDefault(player.getUUID(), this::createSnapshot).apply(player);
    }

    public synchronized ShopPackets.PriceHistoryResponsePayload createPriceHistoryResponse(String categoryId, String itemId) {
        ShopEntry entry = shopService.findEntry(categoryId, itemId);
        // An unknown or non-dynamic entry yields a payload with both flags false, zero prices and
        // no samples, not an error.
        if (entry == null || !entry.isDynamic()) {
            return new ShopPackets.PriceHistoryResponsePayload(categoryId, itemId, false, false, 0L, 0L, List.of());
        }

        ShopPriceService.PriceHistory history = shopPriceService.getPriceHistory(categoryId, entry);
        return new ShopPackets.PriceHistoryResponsePayload(
                categoryId,
                itemId,
                history.canBuy(),
                history.canSell(),
                history.currentBuyPrice(),
                history.currentSellPrice(),
                history.samples()
        );
    }

    public static boolean canConfigure(ServerPlayer player, UUID ownerUuid) {
        // A block with no owner (null uuid) can be configured by anyone; otherwise only the owner
        // or a player with permission level 2 or higher can configure it.
        return ownerUuid == null || ownerUuid.equals(player.getUUID()) || player.hasPermissions(2);
    }

    private static void sendNotOwner(ServerPlayer player, String ownerName) {
        player.sendSystemMessage(
                Component.literal("This Shop Block belongs to " + (ownerName == null || ownerName.isBlank() ? "someone else" : ownerName) + "."),
                false
        );
    }

    /**
     * Any mode other than BUY is checked as selling.
     */
    private static boolean isSelectableForMode(ShopEntry entry, ShopBlockMode mode) {
        return mode == ShopBlockMode.BUY ? entry.isCanBuy() : entry.isCanSell();
    }

    /**
     * An empty slot counts a full stack at the template's max size, and a matching stack counts
     * its remaining room; other stacks add nothing. For example, with max 64, two empty slots and
     * a matching stack of 50 give 64 + 64 + 14 = 142.
     */
    private static long countInventorySpace(ServerPlayer player, ShopEntry entry) {
        ItemStack template = entry.templateStack();
        long freeSpace = 0;

        for (ItemStack stack : InventoryCompat.mainItems(player)) {
            if (stack.isEmpty()) {
                freeSpace += template.getMaxStackSize();
                continue;
            }

            if (InventoryCompat.sameItemAndData(stack, template)) {
                freeSpace += Math.max(0, stack.getMaxStackSize() - stack.getCount());
            }
        }

        return freeSpace;
    }

    private static boolean addItems(ServerPlayer player, ShopEntry entry, long totalCount) {
        ItemStack template = entry.templateStack();
        // Taken before any change, so a partial insert can be undone completely.
        ItemStack[] before = InventoryTx.snapshot(player);

        // Top up matching stacks first, then fill empty slots; roll back if it doesn't all fit.
        long remaining = totalCount;
        // For example, 100 items with max 64 and a matching stack of 40: this pass adds 24,
        // leaving 76, and the next pass places 64 and then 12 into empty slots.
        for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
            ItemStack stack = InventoryCompat.mainItems(player).get(i);
            if (stack.isEmpty() || !InventoryCompat.sameItemAndData(stack, template)) {
                continue;
            }

            // Math.max keeps an overfull stack from giving a negative amount. The int cast cannot
            // overflow because the value is at most the stack's free room.
            int toAdd = (int) Math.min(Math.max(0, stack.getMaxStackSize() - stack.getCount()), remaining);
            if (toAdd > 0) {
                stack.grow(toAdd);
                remaining -= toAdd;
            }
        }

        for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
            ItemStack stack = InventoryCompat.mainItems(player).get(i);
            if (stack.isEmpty()) {
                int toAdd = (int) Math.min(template.getMaxStackSize(), remaining);
                // The empty slot is replaced by a fresh template stack of the placed size.
                InventoryCompat.mainItems(player).set(i, entry.templateStack(toAdd));
                remaining -= toAdd;
            }
        }

        // If anything is left over, the whole snapshot is restored and false returned, so the
        // inventory is as it was before the call.
        if (remaining > 0) {
            InventoryTx.restore(player, before);
            return false;
        }

        // Only the success path marks the inventory changed here; on failure, InventoryTx.restore
        // handles the inventory.
        player.getInventory().setChanged();
        return true;
    }

    /**
     * A single trade shows only the total, e.g. "16x Iron Ingot". More trades show the breakdown,
     * e.g. 3 trades of quantity 16 give "3 x 16 (48 items) Iron Ingot".
     */
    private static String formatTradeQuantity(ShopEntry entry, int tradeCount, long totalItemCount) {
        if (tradeCount <= 1) {
            return totalItemCount + "x " + entry.getDisplayName();
        }
        return tradeCount + " x " + entry.getQuantity() + " (" + totalItemCount + " items) " + entry.getDisplayName();
    }

    private String formatDynamicPriceNote(ShopEntry entry, ShopPriceService.TransactionPrices prices) {
        // The note is added only for dynamic entries whose first and last step prices differ, such
        // as a multi-trade purchase whose unit price moved between steps.
        if (!entry.isDynamic() || prices.firstPrice() == prices.lastPrice()) {
            return "";
        }
        return " (dynamic prices stepped from "
                + economyService.formatCurrencyBalance(prices.firstPrice())
                + " to "
                + economyService.formatCurrencyBalance(prices.lastPrice())
                + ")";
    }

    /**
     * Sums the counts of every main-inventory stack with the same item and data as the entry's
     * template.
     */
    private static int countMatchingItems(ServerPlayer player, ShopEntry entry) {
        ItemStack target = entry.templateStack();
        int found = 0;

        for (ItemStack stack : InventoryCompat.mainItems(player)) {
            if (!stack.isEmpty() && InventoryCompat.sameItemAndData(stack, target)) {
                found += stack.getCount();
            }
        }

        return found;
    }

    /**
     * Each recorded amount goes back to its original slot. An empty slot gets a fresh stack and a
     * matching stack is grown. If the slot now holds something else, the items go through normal
     * inventory insertion, and if that reports failure they are dropped at the player.
     */
    private static void restoreRemovedItems(ServerPlayer player, ShopEntry entry, List<RemovedItem> removedItems) {
        for (RemovedItem removedItem : removedItems) {
            ItemStack restored = entry.templateStack(removedItem.count());
            ItemStack stack = InventoryCompat.mainItems(player).get(removedItem.slot());
            if (stack.isEmpty()) {
                InventoryCompat.mainItems(player).set(removedItem.slot(), restored);
                continue;
            }
            if (InventoryCompat.sameItemAndData(stack, restored)) {
                stack.grow(removedItem.count());
                continue;
            }
            if (!player.getInventory().add(restored)) {
                player.drop(restored, false);
            }
        }
        player.getInventory().setChanged();
    }

    /**
     * The main-inventory slot index and how many items removeMatchingItems took from it.
     */
    private record RemovedItem(int slot, int count) {
    }

    /**
     * Adapter that lets the transaction service check for room and insert items in this player's
     * main inventory.
     */
    private static class PlayerBuyItemStorage implements ShopTransactionService.BuyItemStorage {
        private final ServerPlayer player;

        private PlayerBuyItemStorage(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public long countSpaceFor(ShopEntry entry) {
            return countInventorySpace(player, entry);
        }

        @Override
        public boolean addItems(ShopEntry entry, int count) {
            // The int count is widened to the long that the static helper takes.
            return ShopActionHandler.addItems(player, entry, count);
        }
    }

    /**
     * Adapter that lets the transaction service count and remove this player's matching items,
     * with undo.
     */
    private static class PlayerSellItemStorage implements ShopTransactionService.SellItemStorage {
        private final ServerPlayer player;

        private PlayerSellItemStorage(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public int countMatchingItems(ShopEntry entry) {
            return ShopActionHandler.countMatchingItems(player, entry);
        }

        @Override
        public ShopTransactionService.RemovedItems removeMatchingItems(ShopEntry entry, int count) {
            // Takes from matching stacks in slot order until count is met. For example, count 20
            // with 5 in slot 3 and 30 in slot 7 removes 5 and then 15, recording (3, 5) and (7,
            // 15).
            int remaining = count;
            List<RemovedItem> removedItems = new ArrayList<>();
            ItemStack target = entry.templateStack();

            for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
                ItemStack stack = InventoryCompat.mainItems(player).get(i);
                if (stack.isEmpty() || !InventoryCompat.sameItemAndData(stack, target)) {
                    continue;
                }

                int toRemove = Math.min(stack.getCount(), remaining);
                stack.shrink(toRemove);
                removedItems.add(new RemovedItem(i, toRemove));
                remaining -= toRemove;
            }

            // Marked changed before the shortfall check; on a shortfall, restoreRemovedItems marks
            // it again after putting the items back.
            player.getInventory().setChanged();
            // Not enough items: put back what was taken and signal failure with null.
            if (remaining > 0) {
                restoreRemovedItems(player, entry, removedItems);
                return null;
            }

            // The lambda is the RemovedItems result; calling it puts the recorded amounts back
            // slot by slot through restoreRemovedItems.
            return () -> restoreRemovedItems(player, entry, removedItems);
        }
    }
}
