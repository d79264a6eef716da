/*
 * Runs the server side of player buy orders. Creating an order withdraws price times quantity,
 * plus an optional creation tax, before the order is stored. Other players deliver matching items
 * from their inventory and are paid from that reserve, and the buyer later claims the delivered
 * items or cancels to get back the unfilled part. Each handler checks EconomyConfig and
 * OrderService state, moves money and items, and persists through OrderService, undoing earlier
 * moves when a later step fails (create, fulfill, cancel). Every outcome ends with a chat message,
 * a result payload and a refreshed snapshot. Transaction records are written through
 * EconomyService only after success.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.util.InventoryTx;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Holds no order or balance state of its own: orders are read and written through orderService and
 * money through economyService. The four public handlers are synchronized on this instance, so
 * they run one at a time against it.
 */
public class OrderActionHandler {
    private final OrderService orderService;
    private final EconomyService economyService;

    public OrderActionHandler(OrderService orderService, EconomyService economyService) {
        this.orderService = orderService;
        this.economyService = economyService;
    }

    /**
     * Builds the view one player sees: their listings from getOrdersForSnapshot, their active
     * count, the global active count, their balance and the order limits from config. On
     * IOException the player gets a chat message and the snapshot still returns, with whatever
     * listings were added before the failure and counts left at 0 unless they were read first.
     */
    public OrdersSnapshot createSnapshot(ServerPlayer player) {
        List<OrderListingSnapshot> listings = new ArrayList<>();
        MinecraftServer server = ServerCompat.server(player);
        int activeOrders = 0;
        int globalActive = 0;
        try {
            for (PlayerOrder order : orderService.getOrdersForSnapshot(server, player.getUUID())) {
                listings.add(OrderListingSnapshot.fromOrder(order));
            }
            activeOrders = orderService.countActiveOrdersForBuyer(server, player.getUUID());
            globalActive = orderService.countActiveOrders(server);
        } catch (IOException ex) {
            player.sendSystemMessage(Component.literal("Failed to load player orders: " + ex.getMessage()), false);
        }

        EconomyConfig config = economyService.getConfig();
        return new OrdersSnapshot(
                listings,
                economyService.getBalance(player.getUUID()),
                config.getCurrencySymbol(),
                config.getCurrencyName(),
                economyService.moneyStyle(),
                config.isOrdersEnabled(),
                config.isOrdersTaxEnabled(),
                config.getOrdersTaxFreeListing(),
                config.getOrdersCreationTaxPercent(),
                config.getOrdersMaxQuantityPerOrder(),
                config.getOrdersMinPricePerItem(),
                config.getOrdersMaxPricePerItem(),
                config.getOrdersMaxConcurrentOrdersPerPlayer(),
                activeOrders,
                config.getOrdersMaxTotalActiveOrders(),
                globalActive
        );
    }

    /**
     * Checks go from cheap local ones (enabled, item, quantity, price) to overflow, then to stored
     * limits and balance, and only then withdraws money. The withdrawal comes before addOrder, so
     * a rejected add must be compensated. Every exit, success or failure, sends a result payload
     * and a fresh snapshot.
     */
    public synchronized void handleCreateOrder(ServerPlayer buyer, ItemStack requestedItem, int requestedQuantity, long pricePerItem,
                                               Consumer<OrdersSnapshot> requestSnapshotRefresh,
                                               Consumer<OrderPackets.CreateOrderResultPayload> sendResultToBuyer) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isOrdersEnabled()) {
            sendCreateFailure(buyer, "Orders are disabled.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        // A null template stands for an empty, unregistered or air item. Otherwise the stored
        // template is a one-count copy, so later changes to the client stack do not reach the
        // order and the order's count lives only in the quantity fields.
        ItemStack itemTemplate = sanitizeTemplate(requestedItem);
        if (itemTemplate == null) {
            sendCreateFailure(buyer, "Select a valid item for the order.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }
        if (requestedQuantity <= 0) {
            sendCreateFailure(buyer, "Quantity must be greater than 0.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }
        if (requestedQuantity > config.getOrdersMaxQuantityPerOrder()) {
            sendCreateFailure(buyer, "Quantity cannot exceed " + config.getOrdersMaxQuantityPerOrder() + ".", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }
        if (pricePerItem < config.getOrdersMinPricePerItem()) {
            sendCreateFailure(buyer, "Price per item must be at least " + format(config.getOrdersMinPricePerItem()) + ".", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }
        if (pricePerItem > config.getOrdersMaxPricePerItem()) {
            sendCreateFailure(buyer, "Price per item cannot exceed " + format(config.getOrdersMaxPricePerItem()) + ".", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        // The reserve is the full price of all requested items, e.g. 64 × 250 = 16000.
        // multiplyExact throws instead of wrapping, so an overflow becomes a failure message, not
        // a negative charge.
        long reserve;
        try {
            reserve = Math.multiplyExact(requestedQuantity, pricePerItem);
        } catch (ArithmeticException ex) {
            sendCreateFailure(buyer, "Total order cost is too large.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        MinecraftServer server = ServerCompat.server(buyer);
        int activeForBuyer;
        try {
            // This count is taken before the new order exists, and calculateCreationTax reads it
            // as the number of orders the buyer already has.
            activeForBuyer = orderService.countActiveOrdersForBuyer(server, buyer.getUUID());
            // The >= means a limit of 3 with 3 active orders refuses the fourth.
            if (activeForBuyer >= config.getOrdersMaxConcurrentOrdersPerPlayer()) {
                sendCreateFailure(buyer, "You have reached the active order limit of " + config.getOrdersMaxConcurrentOrdersPerPlayer() + ".", requestSnapshotRefresh, sendResultToBuyer);
                return;
            }
            if (orderService.countActiveOrders(server) >= config.getOrdersMaxTotalActiveOrders()) {
                sendCreateFailure(buyer, "The orders board is full. Try again later.", requestSnapshotRefresh, sendResultToBuyer);
                return;
            }
        } catch (IOException ex) {
            sendCreateFailure(buyer, "Failed to load player orders: " + ex.getMessage(), requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        // Example with tax on at 5% and a tax-free listing of 1: a buyer with 0 active orders pays
        // no tax. With 1 active, 16000 gives 800 tax and totalCost 16800.
        long creationTax = calculateCreationTax(reserve, config, activeForBuyer);
        long totalCost;
        try {
            totalCost = Math.addExact(reserve, creationTax);
        } catch (ArithmeticException ex) {
            sendCreateFailure(buyer, "Total order charge is too large.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        // This early check gives a clear message with the amount needed; withdraw can still refuse
        // and its own message is passed on.
        if (economyService.getBalance(buyer.getUUID()) < totalCost) {
            sendCreateFailure(buyer, "Insufficient " + config.getCurrencyName() + ". You need " + format(totalCost) + ".", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        EconomyService.EconomyResult charge = economyService.withdraw(buyer.getUUID(), buyer.getName().getString(), totalCost);
        if (!charge.isSuccess()) {
            sendCreateFailure(buyer, charge.getMessage(), requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        // The random UUID string becomes the id that fulfill, claim and cancel requests later look
        // up.
        String orderId = UUID.randomUUID().toString();
        // The requested quantity is passed twice and creationTax is stored on the order, so a
        // later cancel of an untouched order can return it.
        PlayerOrder order = new PlayerOrder(
                orderId,
                buyer.getUUID(),
                buyer.getName().getString(),
                itemTemplate,
                pricePerItem,
                requestedQuantity,
                requestedQuantity,
                0,
                creationTax,
                Instant.now(),
                false
        );

        // The service re-checks the limits; on failure the charge is given back.
        OrderService.AddOrderResult result = orderService.addOrder(
                server,
                order,
                config.getOrdersMaxConcurrentOrdersPerPlayer(),
                config.getOrdersMaxTotalActiveOrders()
        );
        // On rejection the full totalCost, tax included, is given back, since the withdrawal above
        // already took it.
        if (!result.successful()) {
            economyService.compensate(buyer.getUUID(), buyer.getName().getString(), totalCost, true, "an order that could not be created");
            sendCreateFailure(buyer, result.message(), requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        // Logging happens only after addOrder succeeded, so no records exist for orders that were
        // never stored. Creation tax gets its own record, and only when it is non-zero.
        logOrderCreatedAndReserved(buyer, order, reserve);
        if (creationTax > 0) {
            economyService.logOrderCreationTax(
                    buyer.getUUID(),
                    buyer.getName().getString(),
                    order.getId(),
                    order.getItemId(),
                    order.getItemName(),
                    requestedQuantity,
                    pricePerItem,
                    config.getOrdersCreationTaxPercent(),
                    creationTax
            );
        }

        // Example text: "Created order for 64x <item> at 250 each. Reserved 16000 plus 800 tax."
        // with amounts in the configured currency format.
        String message = "Created order for " + requestedQuantity + "x " + order.getItemName()
                + " at " + format(pricePerItem) + " each. Reserved " + format(reserve);
        if (creationTax > 0) {
            message += " plus " + format(creationTax) + " tax";
        }
        message += ".";
        buyer.sendSystemMessage(Component.literal(message), false);
        sendResultToBuyer.accept(new OrderPackets.CreateOrderResultPayload(true, message));
        requestSnapshotRefresh.accept(createSnapshot(buyer));
    }

    /**
     * Order of moves: validate the order and request, count items, compute payout, take the items,
     * pay, then update and save the order. A failure after items are taken returns them; a save
     * failure also takes the payout back and restores the order's counts.
     */
    public synchronized void handleFulfillOrder(ServerPlayer fulfiller, String orderId, long expectedPricePerItem,
                                                int quantity, Consumer<OrdersSnapshot> requestSnapshotRefresh,
                                                Consumer<OrderPackets.FulfillOrderResultPayload> sendResultToFulfiller) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isOrdersEnabled()) {
            sendFulfillFailure(fulfiller, "Orders are disabled.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }

        PlayerOrder targetOrder;
        try {
            targetOrder = orderService.getOrder(ServerCompat.server(fulfiller), orderId);
        } catch (IOException ex) {
            sendFulfillFailure(fulfiller, "Failed to load player orders: " + ex.getMessage(), requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }

        if (targetOrder == null) {
            sendFulfillFailure(fulfiller, "That order no longer exists.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }
        // A cancelled order has its remaining quantity set to 0, so this check also refuses
        // deliveries to cancelled orders.
        if (targetOrder.getRemainingQuantity() <= 0) {
            sendFulfillFailure(fulfiller, "That order is already filled.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }
        if (fulfiller.getUUID().equals(targetOrder.getBuyerUuid())) {
            sendFulfillFailure(fulfiller, "You cannot fulfill your own order.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }
        // The client sends the price it displayed; a mismatch means the request was built from a
        // stale view, and it is refused so the fulfiller is not paid a price they did not see.
        if (expectedPricePerItem != targetOrder.getPricePerItem()) {
            sendFulfillFailure(fulfiller, "Order price changed. Please try again.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }
        if (quantity <= 0) {
            sendFulfillFailure(fulfiller, "Amount to deliver must be greater than 0.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }
        if (quantity > targetOrder.getRemainingQuantity()) {
            sendFulfillFailure(fulfiller, "That order only needs " + targetOrder.getRemainingQuantity() + " more items.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }

        // Only the main inventory is counted, and only stacks matching both item and data of the
        // template.
        int available = countMatchingItems(fulfiller, targetOrder);
        if (available < quantity) {
            sendFulfillFailure(fulfiller, "You need " + quantity + "x " + targetOrder.getItemName() + " to fulfill this order. You have " + available + ".", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }

        long payout;
        try {
            // Example: 10 items at 250 give payout 2500.
            payout = Math.multiplyExact(quantity, targetOrder.getPricePerItem());
            // Only checks that the fulfiller's balance would not overflow.
            Math.addExact(economyService.getBalance(fulfiller.getUUID()), payout);
        } catch (ArithmeticException ex) {
            sendFulfillFailure(fulfiller, "Payout is too large.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }

        // removeMatchingItems shrinks the player's stacks in place. If the removed total is not
        // exactly quantity, the taken copies are handed back before failing.
        List<ItemStack> removedItems = removeMatchingItems(fulfiller, targetOrder, quantity);
        if (countItems(removedItems) != quantity) {
            restoreItems(fulfiller, removedItems);
            sendFulfillFailure(fulfiller, "Failed to remove delivered items.", requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }

        // Payment comes from nowhere but the deposit; the buyer's money was already taken when the
        // order was created. If the deposit fails, the items go back to the fulfiller.
        EconomyService.EconomyResult payResult = economyService.deposit(fulfiller.getUUID(), fulfiller.getName().getString(), payout);
        if (!payResult.isSuccess()) {
            restoreItems(fulfiller, removedItems);
            sendFulfillFailure(fulfiller, payResult.getMessage(), requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }

        // The old counts are kept so a failed save can restore the in-memory order. Example:
        // remaining 20, stored 0, delivering 10 gives remaining 10 and stored 10.
        int oldRemaining = targetOrder.getRemainingQuantity();
        int oldStored = targetOrder.getStoredQuantity();
        targetOrder.setRemainingQuantity(oldRemaining - quantity);
        targetOrder.setStoredQuantity(oldStored + quantity);
        try {
            orderService.saveNow(ServerCompat.server(fulfiller));
        } catch (IOException ex) {
            targetOrder.setRemainingQuantity(oldRemaining);
            targetOrder.setStoredQuantity(oldStored);
            economyService.compensate(fulfiller.getUUID(), fulfiller.getName().getString(), payout, false, "an order fulfillment that could not be saved");
            restoreItems(fulfiller, removedItems);
            sendFulfillFailure(fulfiller, "Failed to save order fulfillment: " + ex.getMessage(), requestSnapshotRefresh, sendResultToFulfiller);
            return;
        }

        // Runs after the update, so a delivery that brings remaining to 0 is logged as
        // ORDER_COMPLETED.
        logOrderFulfilled(fulfiller, targetOrder, quantity, payout);
        String message = "Fulfilled " + quantity + "x " + targetOrder.getItemName() + " for " + format(payout) + ".";
        fulfiller.sendSystemMessage(Component.literal(message), false);
        sendResultToFulfiller.accept(new OrderPackets.FulfillOrderResultPayload(true, message));
        requestSnapshotRefresh.accept(createSnapshot(fulfiller));
    }

    /**
     * Moves stored items into the buyer's main inventory, as many as fit. The rest stays stored
     * for a later claim.
     */
    public synchronized void handleClaimOrderItems(ServerPlayer buyer, String orderId,
                                                   Consumer<OrdersSnapshot> requestSnapshotRefresh,
                                                   Consumer<OrderPackets.ClaimOrderItemsResultPayload> sendResultToBuyer) {
        if (!economyService.getConfig().isOrdersEnabled()) {
            sendClaimFailure(buyer, "Orders are disabled.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        PlayerOrder order;
        try {
            order = orderService.getOrder(ServerCompat.server(buyer), orderId);
        } catch (IOException ex) {
            sendClaimFailure(buyer, "Failed to load player orders: " + ex.getMessage(), requestSnapshotRefresh, sendResultToBuyer);
            return;
        }
        if (order == null) {
            sendClaimFailure(buyer, "That order no longer exists.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }
        if (!buyer.getUUID().equals(order.getBuyerUuid())) {
            sendClaimFailure(buyer, "You can only claim your own orders.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }
        if (order.getStoredQuantity() <= 0) {
            sendClaimFailure(buyer, "No delivered items are ready to claim.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        // Space is capped by the inventory at this moment, so amount below is never more than what
        // the slots can take.
        int space = countInventorySpace(buyer, order.getRequestedItemTemplate());
        if (space <= 0) {
            sendClaimFailure(buyer, "Inventory full.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }
        int amount = Math.min(order.getStoredQuantity(), space);
        // addItems can return less than amount, since it stops at the first stack chunk that
        // cannot be added whole.
        int added = addItems(buyer, order.getRequestedItemTemplate(), amount);
        if (added <= 0) {
            sendClaimFailure(buyer, "Inventory full.", requestSnapshotRefresh, sendResultToBuyer);
            return;
        }

        // Only the count actually added is taken off stored, so items that did not fit stay
        // claimable.
        order.setStoredQuantity(order.getStoredQuantity() - added);
        try {
            // The order's shouldRemove check decides whether the order is dropped from the service
            // entirely or saved with the new stored count.
            if (order.shouldRemove()) {
                orderService.removeOrder(ServerCompat.server(buyer), order.getId());
            } else {
                orderService.saveNow(ServerCompat.server(buyer));
            }
        } catch (IOException ex) {
            // On save failure the items stay in the inventory and the in-memory stored count stays
            // reduced. Only a chat message reports it, and the handler goes on to log and report
            // success.
            buyer.sendSystemMessage(Component.literal("Claimed items, but failed to save orders: " + ex.getMessage()), false);
        }

        logOrderClaimed(buyer, order, added);
        String message = "Claimed " + added + "x " + order.getItemName() + ".";
        if (order.getStoredQuantity() > 0) {
            message += " " + order.getStoredQuantity() + " remain stored.";
        }
        buyer.sendSystemMessage(Component.literal(message), false);
        sendResultToBuyer.accept(new OrderPackets.ClaimOrderItemsResultPayload(true, message));
        requestSnapshotRefresh.accept(createSnapshot(buyer));
    }

    /**
     * Returns true only on success; every failure path returns the false from sendCancelFailure.
     */
    public synchronized boolean handleCancelOrder(ServerPlayer buyer, String orderId,
                                                  Consumer<OrdersSnapshot> requestSnapshotRefresh,
                                                  Consumer<OrderPackets.CancelOrderResultPayload> sendResultToBuyer) {
        if (!economyService.getConfig().isOrdersEnabled()) {
            return sendCancelFailure(buyer, "Orders are disabled.", requestSnapshotRefresh, sendResultToBuyer);
        }

        PlayerOrder order;
        try {
            order = orderService.getOrder(ServerCompat.server(buyer), orderId);
        } catch (IOException ex) {
            return sendCancelFailure(buyer, "Failed to load player orders: " + ex.getMessage(), requestSnapshotRefresh, sendResultToBuyer);
        }
        if (order == null) {
            return sendCancelFailure(buyer, "That order no longer exists.", requestSnapshotRefresh, sendResultToBuyer);
        }
        if (!buyer.getUUID().equals(order.getBuyerUuid())) {
            return sendCancelFailure(buyer, "You can only cancel your own orders.", requestSnapshotRefresh, sendResultToBuyer);
        }
        // Cancelling sets remaining to 0, so a second cancel of the same order is refused here.
        if (order.getRemainingQuantity() <= 0) {
            return sendCancelFailure(buyer, "That order has no remaining quantity to cancel.", requestSnapshotRefresh, sendResultToBuyer);
        }

        long refund;
        long reserveRefund;
        long taxRefund;
        try {
            // Example: 6 remaining at 250 gives 1500. If the order is untouched and had 800 tax,
            // refund is 2300; after any delivery it stays 1500.
            reserveRefund = Math.multiplyExact(order.getRemainingQuantity(), order.getPricePerItem());
            // Creation tax is only returned when nothing was delivered yet.
            taxRefund = order.isUntouched() ? order.getCreationTaxAmount() : 0L;
            refund = Math.addExact(reserveRefund, taxRefund);
        } catch (ArithmeticException ex) {
            return sendCancelFailure(buyer, "Refund is too large.", requestSnapshotRefresh, sendResultToBuyer);
        }

        // Money is returned before the order is marked cancelled. If the save below fails,
        // compensate takes the refund back and the old fields are restored.
        EconomyService.EconomyResult refundResult = economyService.deposit(buyer.getUUID(), buyer.getName().getString(), refund);
        if (!refundResult.isSuccess()) {
            return sendCancelFailure(buyer, refundResult.getMessage(), requestSnapshotRefresh, sendResultToBuyer);
        }

        int oldRemaining = order.getRemainingQuantity();
        boolean oldCancelled = order.isCancelled();
        // Items already delivered are left in stored, so the buyer can still claim them after
        // cancelling.
        order.setRemainingQuantity(0);
        order.setCancelled(true);
        try {
            if (order.shouldRemove()) {
                orderService.removeOrder(ServerCompat.server(buyer), order.getId());
            } else {
                orderService.saveNow(ServerCompat.server(buyer));
            }
        } catch (IOException ex) {
            order.setRemainingQuantity(oldRemaining);
            order.setCancelled(oldCancelled);
            economyService.compensate(buyer.getUUID(), buyer.getName().getString(), refund, false, "an order cancellation that could not be saved");
            return sendCancelFailure(buyer, "Failed to save order cancellation: " + ex.getMessage(), requestSnapshotRefresh, sendResultToBuyer);
        }

        // oldRemaining is passed because the order's remaining quantity is now 0; the records show
        // how many items were cancelled.
        logOrderCancelledAndRefunded(buyer, order, oldRemaining, refund, reserveRefund, taxRefund);

        // The message says whether tax was refunded, or was kept because the order had deliveries,
        // and adds a note when delivered items are still waiting.
        String message = "Cancelled order and refunded " + format(refund) + ".";
        if (taxRefund > 0) {
            message = "Cancelled untouched order and refunded " + format(refund) + " including " + format(taxRefund) + " tax.";
        } else if (order.getCreationTaxAmount() > 0 && !order.isUntouched()) {
            message += " Creation tax was not refunded because the order was already fulfilled.";
        }
        if (order.getStoredQuantity() > 0) {
            message += " Delivered items remain claimable.";
        }

        buyer.sendSystemMessage(Component.literal(message), false);
        sendResultToBuyer.accept(new OrderPackets.CancelOrderResultPayload(true, message));
        requestSnapshotRefresh.accept(createSnapshot(buyer));
        return true;
    }

    /**
     * Returns null for a null or empty stack, an item with no registry key, a key the registry
     * does not know, or air. Any of these makes handleCreateOrder refuse the order.
     */
    private static ItemStack sanitizeTemplate(ItemStack requestedItem) {
        if (requestedItem == null || requestedItem.isEmpty()) {
            return null;
        }
        ResourceLocation itemId = RegistryCompat.itemKey(requestedItem.getItem());
        if (itemId == null || !RegistryCompat.hasItem(itemId) || "minecraft:air".equals(itemId.toString())) {
            return null;
        }
        ItemStack template = requestedItem.copy();
        template.setCount(1);
        return template;
    }

    /**
     * Sums counts of all main-inventory stacks matching the template's item and data; other slots
     * are ignored.
     */
    private static int countMatchingItems(ServerPlayer player, PlayerOrder order) {
        ItemStack template = order.getRequestedItemTemplate();
        int total = 0;
        for (ItemStack stack : InventoryCompat.mainItems(player)) {
            if (!stack.isEmpty() && InventoryCompat.sameItemAndData(stack, template)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Walks main-inventory slots in order and takes from each matching stack until quantity is
     * reached. It keeps one-piece copies of what it took so restoreItems can return them. Example:
     * stacks of 40 and 30 with quantity 50 take 40 then 10, leaving 20 in the second stack and a
     * removed list of [40, 10].
     */
    private static List<ItemStack> removeMatchingItems(ServerPlayer player, PlayerOrder order, int quantity) {
        ItemStack template = order.getRequestedItemTemplate();
        int remaining = quantity;
        List<ItemStack> removed = new ArrayList<>();
        for (ItemStack stack : InventoryCompat.mainItems(player)) {
            if (remaining <= 0) {
                break;
            }
            if (!stack.isEmpty() && InventoryCompat.sameItemAndData(stack, template)) {
                int take = Math.min(stack.getCount(), remaining);
                ItemStack taken = stack.copy();
                taken.setCount(take);
                removed.add(taken);
                stack.shrink(take);
                remaining -= take;
            }
        }
        // The stacks were shrunk directly, so the inventory is marked changed for the change to be
        // picked up.
        player.getInventory().setChanged();
        return removed;
    }

    /**
     * Used to confirm removeMatchingItems took exactly the requested amount.
     */
    private static int countItems(List<ItemStack> stacks) {
        int total = 0;
        for (ItemStack stack : stacks) {
            total += stack.getCount();
        }
        return total;
    }

    /**
     * Adds a copy of each removed piece back to the inventory. When add reports failure, the copy
     * is dropped into the world at the player instead.
     */
    private static void restoreItems(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            ItemStack returned = stack.copy();
            if (!player.getInventory().add(returned)) {
                player.drop(returned, false);
            }
        }
        player.getInventory().setChanged();
    }

    /**
     * An empty slot counts the template's full max stack size. A matching stack counts its
     * headroom, and any other stack counts nothing. Example with max 64: two empty slots and a
     * matching stack of 50 give 64 + 64 + 14 = 142.
     */
    private static int countInventorySpace(ServerPlayer player, ItemStack template) {
        int space = 0;
        for (ItemStack stack : InventoryCompat.mainItems(player)) {
            if (stack.isEmpty()) {
                space += template.getMaxStackSize();
            } else if (InventoryCompat.sameItemAndData(stack, template)) {
                space += stack.getMaxStackSize() - stack.getCount();
            }
        }
        return space;
    }

    /**
     * Adds in chunks of at most the max stack size, each all-or-nothing, and stops at the first
     * chunk that does not fit. Example: 142 with max 64 tries 64, 64, 14; if the third fails it
     * returns 128.
     */
    private static int addItems(ServerPlayer player, ItemStack template, int quantity) {
        int added = 0;
        int maxStack = template.getMaxStackSize();
        int remaining = quantity;
        while (remaining > 0) {
            int amount = Math.min(maxStack, remaining);
            ItemStack stack = template.copy();
            stack.setCount(amount);
            if (!InventoryTx.addAllOrNothing(player, stack)) {
                break;
            }
            added += amount;
            remaining -= amount;
        }
        player.getInventory().setChanged();
        return added;
    }

    /**
     * Each failure helper reports the same message in chat and in a false payload, then refreshes
     * the snapshot. Every caller has already undone its own changes, so the snapshot shows the
     * restored state.
     */
    private void sendCreateFailure(ServerPlayer buyer, String message, Consumer<OrdersSnapshot> requestSnapshotRefresh,
                                   Consumer<OrderPackets.CreateOrderResultPayload> sendResultToBuyer) {
        buyer.sendSystemMessage(Component.literal(message), false);
        sendResultToBuyer.accept(new OrderPackets.CreateOrderResultPayload(false, message));
        requestSnapshotRefresh.accept(createSnapshot(buyer));
    }

    private void sendFulfillFailure(ServerPlayer fulfiller, String message, Consumer<OrdersSnapshot> requestSnapshotRefresh,
                                    Consumer<OrderPackets.FulfillOrderResultPayload> sendResultToFulfiller) {
        fulfiller.sendSystemMessage(Component.literal(message), false);
        sendResultToFulfiller.accept(new OrderPackets.FulfillOrderResultPayload(false, message));
        requestSnapshotRefresh.accept(createSnapshot(fulfiller));
    }

    private void sendClaimFailure(ServerPlayer buyer, String message, Consumer<OrdersSnapshot> requestSnapshotRefresh,
                                  Consumer<OrderPackets.ClaimOrderItemsResultPayload> sendResultToBuyer) {
        buyer.sendSystemMessage(Component.literal(message), false);
        sendResultToBuyer.accept(new OrderPackets.ClaimOrderItemsResultPayload(false, message));
        requestSnapshotRefresh.accept(createSnapshot(buyer));
    }

    /**
     * Returns false so handleCancelOrder can return this call's result directly.
     */
    private boolean sendCancelFailure(ServerPlayer buyer, String message, Consumer<OrdersSnapshot> requestSnapshotRefresh,
                                      Consumer<OrderPackets.CancelOrderResultPayload> sendResultToBuyer) {
        buyer.sendSystemMessage(Component.literal(message), false);
        sendResultToBuyer.accept(new OrderPackets.CancelOrderResultPayload(false, message));
        requestSnapshotRefresh.accept(createSnapshot(buyer));
        return false;
    }

    /**
     * No tax when tax is off, the percent is 0 or less, or the buyer had fewer active orders than
     * the tax-free listing count. Fractions are cut off. Example: reserve 16050 at 5% gives 160 ×
     * 5 + 50 × 5 / 100 = 800 + 2 = 802, while the exact value is 802.5.
     */
    private static long calculateCreationTax(long reserve, EconomyConfig config, int activeBefore) {
        if (!config.isOrdersTaxEnabled() || config.getOrdersCreationTaxPercent() <= 0 || activeBefore < config.getOrdersTaxFreeListing()) {
            return 0L;
        }
        int percent = config.getOrdersCreationTaxPercent();
        // Split into whole hundreds and remainder so the multiplication cannot overflow.
        return reserve / 100L * percent + reserve % 100L * percent / 100L;
    }

    /**
     * All money in messages goes through the economy's currency formatting.
     */
    private String format(long amount) {
        return economyService.formatCurrencyBalance(amount);
    }

    /**
     * Writes two records with a shared batch id and time: ORDER_CREATED with amount 0 and
     * ORDER_RESERVED with -reserve. The balance is read after the withdrawal, so it already
     * excludes the reserve and tax.
     */
    private void logOrderCreatedAndReserved(ServerPlayer buyer, PlayerOrder order, long reserve) {
        String batchId = UUID.randomUUID().toString();
        Instant now = Instant.now();
        Map<String, String> metadata = metadata(
                "price_per_item", Long.toString(order.getPricePerItem()),
                "reserve", Long.toString(reserve)
        );
        long balance = economyService.getBalance(buyer.getUUID());
        economyService.logTransaction(new TransactionRecord(batchId, now, TransactionType.ORDER_CREATED, buyer.getUUID(), buyer.getName().getString(), null, null, 0, balance, order.getItemId(), order.getItemName(), order.getOriginalQuantity(), order.getId(), metadata));
        economyService.logTransaction(new TransactionRecord(batchId, now, TransactionType.ORDER_RESERVED, buyer.getUUID(), buyer.getName().getString(), null, null, -reserve, balance, order.getItemId(), order.getItemName(), order.getOriginalQuantity(), order.getId(), metadata));
    }

    /**
     * The record type comes from the updated remaining quantity. Two records share one batch: the
     * fulfiller's with the payout and the buyer as counterpart, and the buyer's with amount 0 and
     * the fulfiller as counterpart.
     */
    private void logOrderFulfilled(ServerPlayer fulfiller, PlayerOrder order, int quantity, long amount) {
        TransactionType type = order.getRemainingQuantity() == 0 ? TransactionType.ORDER_COMPLETED : TransactionType.ORDER_PARTIALLY_FULFILLED;
        String batchId = UUID.randomUUID().toString();
        Instant now = Instant.now();
        Map<String, String> metadata = metadata(
                "price_per_item", Long.toString(order.getPricePerItem()),
                "remaining_quantity", Integer.toString(order.getRemainingQuantity()),
                "stored_quantity", Integer.toString(order.getStoredQuantity())
        );
        economyService.logTransaction(new TransactionRecord(batchId, now, type, fulfiller.getUUID(), fulfiller.getName().getString(), order.getBuyerUuid(), order.getBuyerName(), amount, economyService.getBalance(fulfiller.getUUID()), order.getItemId(), order.getItemName(), quantity, order.getId(), metadata));
        economyService.logTransaction(new TransactionRecord(batchId, now, type, order.getBuyerUuid(), order.getBuyerName(), fulfiller.getUUID(), fulfiller.getName().getString(), 0, economyService.getDisplayBalance(order.getBuyerUuid()), order.getItemId(), order.getItemName(), quantity, order.getId(), metadata));
    }

    /**
     * A single record with no batch id; metadata carries the stored quantity left after this
     * claim.
     */
    private void logOrderClaimed(ServerPlayer buyer, PlayerOrder order, int quantity) {
        economyService.logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.ORDER_CLAIMED, buyer.getUUID(), buyer.getName().getString(), null, null, 0, economyService.getDisplayBalance(buyer.getUUID()), order.getItemId(), order.getItemName(), quantity, order.getId(), metadata("stored_quantity", Integer.toString(order.getStoredQuantity()))));
    }

    /**
     * ORDER_CANCELLED is always written. ORDER_REFUNDED is written only for a positive refund, and
     * both carry the split between reserve and tax in metadata.
     */
    private void logOrderCancelledAndRefunded(ServerPlayer buyer, PlayerOrder order, int quantity, long refund, long reserveRefund, long taxRefund) {
        String batchId = UUID.randomUUID().toString();
        Instant now = Instant.now();
        Map<String, String> metadata = metadata(
                "reserve_refund", Long.toString(reserveRefund),
                "tax_refund", Long.toString(taxRefund)
        );
        long balance = economyService.getBalance(buyer.getUUID());
        economyService.logTransaction(new TransactionRecord(batchId, now, TransactionType.ORDER_CANCELLED, buyer.getUUID(), buyer.getName().getString(), null, null, 0, balance, order.getItemId(), order.getItemName(), quantity, order.getId(), metadata));
        if (refund > 0) {
            economyService.logTransaction(new TransactionRecord(batchId, now, TransactionType.ORDER_REFUNDED, buyer.getUUID(), buyer.getName().getString(), null, null, refund, balance, order.getItemId(), order.getItemName(), quantity, order.getId(), metadata));
        }
    }

    // Builds an ordered map from key/value pairs, skipping blank entries.
    private static Map<String, String> metadata(String... values) {
        // No arguments give an immutable empty map; otherwise a LinkedHashMap keeps the keys in
        // the order given.
        if (values.length == 0) {
            return Map.of();
        }
        Map<String, String> out = new LinkedHashMap<>();
        // Steps over pairs, so an odd trailing value is ignored. Example: ("a", "1", "b", "")
        // gives {a=1}.
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] == null || values[i].isBlank() || values[i + 1] == null || values[i + 1].isBlank()) {
                continue;
            }
            out.put(values[i], values[i + 1]);
        }
        return out;
    }
}
