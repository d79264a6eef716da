/*
 * Runs the server side of a player market: players list items, buy other players' listings, and
 * cancel, reprice or reclaim their own listings. Each public action checks its input and takes the
 * items out of the inventory or the store. It then moves money through EconomyService, persists
 * the change through MarketService, and logs a TransactionRecord. Failed steps are rolled back by
 * putting items or listings back. Every callback-based action ends by reporting a success or
 * failure payload and sending a fresh MarketSnapshot, so the client view is rebuilt after each
 * attempt. Listing writes go through synchronized methods, so these calls on one handler run one
 * at a time.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.market.MarketPackets.MarketActionResultPayload;
import com.elrezo.economy.market.MarketPackets.MarketBuyResultPayload;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class MarketActionHandler {
    /**
     * MarketService owns listing storage and limits; EconomyService supplies balances, transfers,
     * config values, currency formatting and the transaction log.
     */
    private final MarketService marketService;
    private final EconomyService economyService;

    public MarketActionHandler(MarketService marketService, EconomyService economyService) {
        this.marketService = marketService;
        this.economyService = economyService;
    }

    /**
     * Builds the client view: the listings MarketService chooses for this player, the player's and
     * the server's active listing counts, and currency and limit settings from config. Expiration
     * days are passed to every query so expiry is judged the same way throughout.
     */
    public MarketSnapshot createSnapshot(ServerPlayer player) {
        List<MarketListingSnapshot> snapshots = new ArrayList<>();
        MinecraftServer server = ServerCompat.server(player);
        int playerActiveListings = 0;
        int totalActiveListings = 0;
        int expirationDays = economyService.getConfig().getMarketListingExpirationDays();

        try {
            for (MarketListing listing : marketService.getListingsForSnapshot(server, player.getUUID(), expirationDays)) {
                snapshots.add(MarketListingSnapshot.fromListing(listing));
            }
            playerActiveListings = marketService.countActiveListingsForSeller(server, player.getUUID(), expirationDays);
            totalActiveListings = marketService.countActiveListings(server, expirationDays);
        } catch (IOException e) {
            player.sendSystemMessage(Component.literal("Failed to load market listings: " + e.getMessage()), false);
        }

        return new MarketSnapshot(
            snapshots,
            economyService.getBalance(player.getUUID()),
            economyService.getConfig().getCurrencySymbol(),
            economyService.getConfig().getCurrencyName(),
            economyService.moneyStyle(),
            playerActiveListings,
            economyService.getConfig().getMarketMaxListingsPerPlayer(),
            totalActiveListings,
            economyService.getConfig().getMarketMaxTotalListings(),
            expirationDays
        );
    }

    /**
     * Lists the whole main-hand stack, for example all 32 of a 32-item stack, by passing its full
     * count to the three-argument overload. That overload checks the hand again.
     */
    public boolean handleSell(ServerPlayer seller, long price) {
        ItemStack held = seller.getMainHandItem();
        if (held.isEmpty()) {
            seller.sendSystemMessage(Component.literal("Hold an item in your main hand to list it on the market."), false);
            return false;
        }
        return handleSell(seller, price, held.getCount());
    }

    /**
     * Takes the listed items out of the main hand before the listing is stored, and hands them
     * back if storing fails. The player therefore never keeps the items while they are also
     * listed.
     */
    public boolean handleSell(ServerPlayer seller, long price, int quantity) {
        if (price <= 0) {
            seller.sendSystemMessage(Component.literal("Price must be greater than 0."), false);
            return false;
        }
        if (quantity <= 0) {
            seller.sendSystemMessage(Component.literal("Quantity must be greater than 0."), false);
            return false;
        }

        ItemStack held = seller.getMainHandItem();
        if (held.isEmpty()) {
            seller.sendSystemMessage(Component.literal("Hold an item in your main hand to list it on the market."), false);
            return false;
        }
        if (quantity > held.getCount()) {
            seller.sendSystemMessage(Component.literal("You only have " + held.getCount() + " items in your main hand."), false);
            return false;
        }

        // split removes quantity items from the held stack and returns them as a new stack, so
        // held keeps the rest. For example, 64 held and quantity 20 leaves 44 in hand and 20 in
        // listingStack.
        ItemStack listingStack = held.split(quantity);
        // When every item was taken, the emptied stack is swapped for ItemStack.EMPTY so the hand
        // reads as empty.
        if (held.isEmpty()) {
            seller.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        seller.getInventory().setChanged();

        MarketService.AddListingResult result = createListing(seller, listingStack, price);
        if (!result.successful()) {
            // The items already left the hand, so a rejected listing, for instance over the
            // per-player or total limit, must give them back or they would be lost.
            restoreItem(seller, listingStack);
            seller.sendSystemMessage(Component.literal(result.message()), false);
            return false;
        }

        seller.sendSystemMessage(Component.literal(createListedMessage(listingStack, price)), false);
        return true;
    }

    /**
     * Same flow as handleSell but with a chosen main-inventory slot, and with results sent through
     * the callbacks. Each validation failure returns before anything in the inventory changes.
     */
    public synchronized void handleCreateListing(
        ServerPlayer seller,
        int inventorySlot,
        int quantity,
        long price,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketActionResultPayload> resultCallback
    ) {
        if (price <= 0) {
            sendActionFailure(seller, "Price must be greater than 0.", refreshCallback, resultCallback);
            return;
        }
        if (quantity <= 0) {
            sendActionFailure(seller, "Quantity must be greater than 0.", refreshCallback, resultCallback);
            return;
        }
        // The slot index must fall inside the main inventory list; anything else would make the
        // get below throw.
        if (inventorySlot < 0 || inventorySlot >= InventoryCompat.mainItems(seller).size()) {
            sendActionFailure(seller, "Select a valid inventory slot.", refreshCallback, resultCallback);
            return;
        }

        ItemStack sourceStack = InventoryCompat.mainItems(seller).get(inventorySlot);
        if (sourceStack.isEmpty()) {
            sendActionFailure(seller, "Selected inventory slot is empty.", refreshCallback, resultCallback);
            return;
        }
        if (quantity > sourceStack.getCount()) {
            sendActionFailure(seller, "You only have " + sourceStack.getCount() + " items in that slot.", refreshCallback, resultCallback);
            return;
        }

        // For example, a slot of 16 with quantity 16 empties the source stack, so the slot is set
        // to EMPTY below.
        ItemStack listingStack = sourceStack.split(quantity);
        if (sourceStack.isEmpty()) {
            InventoryCompat.mainItems(seller).set(inventorySlot, ItemStack.EMPTY);
        }
        seller.getInventory().setChanged();

        MarketService.AddListingResult result = createListing(seller, listingStack, price);
        if (!result.successful()) {
            // Returns the items to the slot they came from where possible, and otherwise anywhere
            // in the inventory or on the ground.
            restoreItemToSlot(seller, listingStack, inventorySlot);
            sendActionFailure(seller, result.message(), refreshCallback, resultCallback);
            return;
        }

        String message = createListedMessage(listingStack, price);
        seller.sendSystemMessage(Component.literal(message), false);
        resultCallback.accept(new MarketActionResultPayload(true, message));
        refreshCallback.accept(createSnapshot(seller));
    }

    /**
     * Builds a listing with a fresh random UUID as its id, the seller's name and the current time.
     * It then asks MarketService to add it under the configured per-player limit, total limit and
     * expiration days. A listing is logged only if it was actually accepted.
     */
    private MarketService.AddListingResult createListing(ServerPlayer seller, ItemStack listingStack, long price) {
        MarketListing listing = new MarketListing(
            UUID.randomUUID().toString(),
            seller.getUUID(),
            seller.getName().getString(),
            listingStack,
            price,
            Instant.now()
        );
        MarketService.AddListingResult result = marketService.addListing(
            ServerCompat.server(seller),
            listing,
            economyService.getConfig().getMarketMaxListingsPerPlayer(),
            economyService.getConfig().getMarketMaxTotalListings(),
            economyService.getConfig().getMarketListingExpirationDays()
        );
        if (result.successful()) {
            logMarketListingCreated(seller, listing);
        }
        return result;
    }

    /**
     * For example, "Listed 20x Oak Planks for " followed by the price as formatted by
     * EconomyService.
     */
    private String createListedMessage(ItemStack stack, long price) {
        return "Listed " + stack.getCount() + "x " + stack.getHoverName().getString()
            + " for " + economyService.formatCurrencyBalance(price) + ".";
    }

    /**
     * Checks run in a fixed order: the listing exists and is active, it is not the buyer's own,
     * the price matches the one shown, the buyer can pay, the seller's balance will not overflow,
     * the item is real, and the items fit. Only after all of them pass is the listing removed.
     * Payment and delivery come next, and each failure after removal puts the listing back.
     */
    public synchronized void handleBuy(
        ServerPlayer buyer,
        String listingId,
        long displayedPrice,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketBuyResultPayload> resultCallback
    ) {
        MinecraftServer server = ServerCompat.server(buyer);
        MarketListing listing;
        try {
            listing = marketService.getListing(
                server,
                listingId,
                economyService.getConfig().getMarketListingExpirationDays()
            );
        } catch (IOException e) {
            sendBuyFailure(buyer, "Failed to load market listings: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }
        if (listing == null) {
            sendBuyFailure(buyer, "That market listing no longer exists.", refreshCallback, resultCallback);
            return;
        }
        if (!listing.isActive()) {
            sendBuyFailure(buyer, "That market listing is no longer active.", refreshCallback, resultCallback);
            return;
        }
        if (buyer.getUUID().equals(listing.getSellerUuid())) {
            sendBuyFailure(buyer, "You cannot buy your own market listing.", refreshCallback, resultCallback);
            return;
        }
        // The client sends the price it showed. If the seller repriced in the meantime, for
        // example from 100 to 150, the purchase is refused rather than charging a price the buyer
        // never saw.
        if (displayedPrice != listing.getPrice()) {
            sendBuyFailure(buyer, "Market listing price changed. Please try again.", refreshCallback, resultCallback);
            return;
        }

        long price = listing.getPrice();
        long buyerBalance = economyService.getBalance(buyer.getUUID());
        if (buyerBalance < price) {
            sendBuyFailure(buyer,
                "Insufficient " + economyService.getConfig().getCurrencyName()
                    + ". You need " + economyService.formatCurrencyBalance(price) + ".",
                refreshCallback, resultCallback);
            return;
        }

        long sellerBalance = economyService.getBalance(listing.getSellerUuid());
        try {
            // The sum is computed only to test it: Math.addExact throws ArithmeticException when
            // seller balance plus price passes Long.MAX_VALUE, and the catch turns that into a
            // refusal.
            Math.addExact(sellerBalance, price);
        } catch (ArithmeticException e) {
            sendBuyFailure(buyer, "Seller balance would overflow.", refreshCallback, resultCallback);
            return;
        }

        ItemStack itemToGive = listing.getItemStack();
        if (itemToGive.isEmpty()) {
            sendBuyFailure(buyer, "This market listing is invalid.", refreshCallback, resultCallback);
            return;
        }
        // Checked before any money or listing changes, so a full inventory refuses the purchase
        // without needing rollback.
        if (!hasInventorySpace(buyer, itemToGive)) {
            sendBuyFailure(buyer, "Not enough inventory space.", refreshCallback, resultCallback);
            return;
        }

        try {
            // Removing the listing before charging claims it. A null return means it is already
            // gone, so the buyer is not charged for it.
            if (marketService.removeListing(server, listingId) == null) {
                sendBuyFailure(buyer, "That market listing no longer exists.", refreshCallback, resultCallback);
                return;
            }
        } catch (IOException e) {
            sendBuyFailure(buyer, "Failed to save market listings: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }

        EconomyService.EconomyResult payment = economyService.transfer(
            buyer.getUUID(),
            buyer.getName().getString(),
            listing.getSellerUuid(),
            listing.getSellerName(),
            price
        );
        if (!payment.isSuccess()) {
            // The listing is already removed; put it back since payment failed.
            restoreListing(server, listing);
            sendBuyFailure(buyer, payment.getMessage(), refreshCallback, resultCallback);
            return;
        }

        // Delivery is all or nothing. If the items cannot be added even after the earlier space
        // check, compensate is called for the seller and then for the buyer with the same price,
        // and the listing is restored.
        if (!InventoryTx.addAllOrNothing(buyer, itemToGive)) {
            economyService.compensate(listing.getSellerUuid(), listing.getSellerName(), price, false,
                "a market purchase that could not be delivered");
            economyService.compensate(buyer.getUUID(), buyer.getName().getString(), price, true,
                "a market purchase that could not be delivered");
            restoreListing(server, listing);
            sendBuyFailure(buyer, "Not enough inventory space.", refreshCallback, resultCallback);
            return;
        }

        // Logged only after payment and delivery both succeeded, so failed purchases leave no
        // purchase or sale records.
        logMarketPurchaseAndSale(buyer, listing, price);

        String message = "Bought " + listing.getQuantity() + "x " + listing.getItemName()
            + " from " + listing.getSellerName() + " for " + economyService.formatCurrencyBalance(price) + ".";
        buyer.sendSystemMessage(Component.literal(message), false);
        resultCallback.accept(new MarketBuyResultPayload(true, message));
        refreshCallback.accept(createSnapshot(buyer));
    }

    /**
     * Routes a client request by its action string: "cancel", "reprice" or "reclaim". Any other
     * string, including null, is reported as unknown. value is used only as the new price for
     * "reprice".
     */
    public synchronized void handleManageListing(
        ServerPlayer seller,
        String action,
        String listingId,
        long value,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketActionResultPayload> resultCallback
    ) {
        if ("cancel".equals(action)) {
            handleCancelListing(seller, listingId, refreshCallback, resultCallback);
        } else if ("reprice".equals(action)) {
            handleRepriceListing(seller, listingId, value, refreshCallback, resultCallback);
        } else if ("reclaim".equals(action)) {
            handleReclaimListing(seller, listingId, refreshCallback, resultCallback);
        } else {
            sendActionFailure(seller, "Unknown market action.", refreshCallback, resultCallback);
        }
    }

    /**
     * Cancelling only changes the listing's status to CANCELLED. The items stay in the market
     * store until handleReclaimListing gives them back.
     */
    private void handleCancelListing(
        ServerPlayer seller,
        String listingId,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketActionResultPayload> resultCallback
    ) {
        MarketListing listing = getListingOrFail(seller, listingId, refreshCallback, resultCallback);
        if (listing == null) {
            return;
        }
        // Ownership is checked against the stored listing, not anything the client sent, so one
        // player cannot cancel another's listing by id.
        if (!seller.getUUID().equals(listing.getSellerUuid())) {
            sendActionFailure(seller, "You can only cancel your own listings.", refreshCallback, resultCallback);
            return;
        }
        if (!listing.isActive()) {
            sendActionFailure(seller, "That listing is already returned.", refreshCallback, resultCallback);
            return;
        }

        try {
            marketService.updateListingStatus(
                ServerCompat.server(seller),
                listingId,
                MarketListingStatus.CANCELLED,
                economyService.getConfig().getMarketListingExpirationDays()
            );
        } catch (IOException e) {
            sendActionFailure(seller, "Failed to cancel listing: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }

        logMarketListingCancelled(seller, listing);
        String message = "Cancelled listing. Reclaim it from Returned Items.";
        seller.sendSystemMessage(Component.literal(message), false);
        resultCallback.accept(new MarketActionResultPayload(true, message));
        refreshCallback.accept(createSnapshot(seller));
    }

    /**
     * The price is validated first so a bad value is refused without reading the store. Ownership
     * and active status are then checked as in cancel.
     */
    private void handleRepriceListing(
        ServerPlayer seller,
        String listingId,
        long newPrice,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketActionResultPayload> resultCallback
    ) {
        if (newPrice <= 0) {
            sendActionFailure(seller, "Price must be greater than 0.", refreshCallback, resultCallback);
            return;
        }

        MarketListing listing = getListingOrFail(seller, listingId, refreshCallback, resultCallback);
        if (listing == null) {
            return;
        }
        if (!seller.getUUID().equals(listing.getSellerUuid())) {
            sendActionFailure(seller, "You can only reprice your own listings.", refreshCallback, resultCallback);
            return;
        }
        if (!listing.isActive()) {
            sendActionFailure(seller, "Only active listings can be repriced.", refreshCallback, resultCallback);
            return;
        }

        try {
            marketService.updateListingPrice(
                ServerCompat.server(seller),
                listingId,
                newPrice,
                economyService.getConfig().getMarketListingExpirationDays()
            );
        } catch (IOException e) {
            sendActionFailure(seller, "Failed to reprice listing: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }

        // Logs listing.getPrice() as old_price next to newPrice.
        logMarketListingRepriced(seller, listing, newPrice);
        String message = "Repriced " + listing.getItemName() + " to " + economyService.formatCurrencyBalance(newPrice) + ".";
        seller.sendSystemMessage(Component.literal(message), false);
        resultCallback.accept(new MarketActionResultPayload(true, message));
        refreshCallback.accept(createSnapshot(seller));
    }

    /**
     * Logs a listing as expired for its seller without a player present. It uses the seller's
     * display balance and records the amount as 0, with the price as metadata.
     */
    public void logListingExpired(MarketListing listing) {
        economyService.logTransaction(new TransactionRecord(
            null, Instant.now(), TransactionType.MARKET_LISTING_EXPIRED,
            listing.getSellerUuid(), listing.getSellerName(),
            null, null,
            0L, economyService.getDisplayBalance(listing.getSellerUuid()),
            listing.getItemId(), listing.getItemName(), listing.getQuantity(),
            listing.getId(), metadata("price", Long.toString(listing.getPrice()))
        ));
    }

    /**
     * Only non-active listings can be reclaimed; active ones must be cancelled first. The space
     * check runs before removal so a full inventory leaves the listing in place.
     */
    private void handleReclaimListing(
        ServerPlayer seller,
        String listingId,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketActionResultPayload> resultCallback
    ) {
        MarketListing listing = getListingOrFail(seller, listingId, refreshCallback, resultCallback);
        if (listing == null) {
            return;
        }
        if (!seller.getUUID().equals(listing.getSellerUuid())) {
            sendActionFailure(seller, "You can only reclaim your own listings.", refreshCallback, resultCallback);
            return;
        }
        if (listing.isActive()) {
            sendActionFailure(seller, "Cancel this listing before reclaiming it.", refreshCallback, resultCallback);
            return;
        }

        ItemStack itemToReturn = listing.getItemStack();
        if (!hasInventorySpace(seller, itemToReturn)) {
            sendActionFailure(seller, "Not enough inventory space to reclaim this item.", refreshCallback, resultCallback);
            return;
        }

        try {
            marketService.removeListing(ServerCompat.server(seller), listingId);
        } catch (IOException e) {
            sendActionFailure(seller, "Failed to remove returned listing: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }

        // giveOrDrop still drops any part that does not fit, so the removed items are never simply
        // lost.
        giveOrDrop(seller, itemToReturn);
        String message = "Reclaimed " + itemToReturn.getCount() + "x " + itemToReturn.getHoverName().getString() + ".";
        seller.sendSystemMessage(Component.literal(message), false);
        resultCallback.accept(new MarketActionResultPayload(true, message));
        refreshCallback.accept(createSnapshot(seller));
    }

    /**
     * Puts a listing back after a purchase that could not be completed. If this fails, the
     * inconsistency is logged so the item can be returned by hand.
     */
    private void restoreListing(MinecraftServer server, MarketListing listing) {
        // The IOException is caught here and only reported on standard error, so callers go on to
        // send their failure message whether or not the restore worked.
        try {
            marketService.addListingDirect(server, listing);
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] MARKET INCONSISTENCY: failed to restore listing "
                + listing.getId() + " (" + listing.getQuantity() + "x " + listing.getItemName()
                + " from " + listing.getSellerName()
                + ") after a failed purchase: " + e.getMessage()
                + ". The item needs to be returned by hand.");
        }
    }

    /**
     * Reads a listing by id and, if it is missing or cannot be read, sends the failure itself and
     * returns null. Callers just return when they get null.
     */
    private MarketListing getListingOrFail(
        ServerPlayer player,
        String listingId,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketActionResultPayload> resultCallback
    ) {
        try {
            MarketListing listing = marketService.getListing(
                ServerCompat.server(player),
                listingId,
                economyService.getConfig().getMarketListingExpirationDays()
            );
            if (listing == null) {
                sendActionFailure(player, "That market listing no longer exists.", refreshCallback, resultCallback);
            }
            return listing;
        } catch (IOException e) {
            sendActionFailure(player, "Failed to load market listings: " + e.getMessage(), refreshCallback, resultCallback);
            return null;
        }
    }

    /**
     * Tells the buyer why the purchase failed, sends a false result payload, and then a fresh
     * snapshot so the client drops stale listings or prices.
     */
    private void sendBuyFailure(
        ServerPlayer buyer,
        String message,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketBuyResultPayload> resultCallback
    ) {
        buyer.sendSystemMessage(Component.literal(message), false);
        resultCallback.accept(new MarketBuyResultPayload(false, message));
        refreshCallback.accept(createSnapshot(buyer));
    }

    /**
     * Same three steps as sendBuyFailure, but with the action result payload used for listing and
     * management requests.
     */
    private void sendActionFailure(
        ServerPlayer player,
        String message,
        Consumer<MarketSnapshot> refreshCallback,
        Consumer<MarketActionResultPayload> resultCallback
    ) {
        player.sendSystemMessage(Component.literal(message), false);
        resultCallback.accept(new MarketActionResultPayload(false, message));
        refreshCallback.accept(createSnapshot(player));
    }

    /**
     * Listing events move no money, so the amount is 0 and the balance field shows the seller's
     * current display balance. The price goes into metadata.
     */
    private void logMarketListingCreated(ServerPlayer seller, MarketListing listing) {
        economyService.logTransaction(new TransactionRecord(
            null,
            Instant.now(),
            TransactionType.MARKET_LISTING_CREATED,
            seller.getUUID(),
            seller.getName().getString(),
            null,
            null,
            0L,
            economyService.getDisplayBalance(seller.getUUID()),
            listing.getItemId(),
            listing.getItemName(),
            listing.getQuantity(),
            listing.getId(),
            metadata("price", Long.toString(listing.getPrice()))
        ));
    }

    private void logMarketListingCancelled(ServerPlayer seller, MarketListing listing) {
        economyService.logTransaction(new TransactionRecord(
            null,
            Instant.now(),
            TransactionType.MARKET_LISTING_CANCELLED,
            seller.getUUID(),
            seller.getName().getString(),
            null,
            null,
            0L,
            economyService.getDisplayBalance(seller.getUUID()),
            listing.getItemId(),
            listing.getItemName(),
            listing.getQuantity(),
            listing.getId(),
            metadata("price", Long.toString(listing.getPrice()))
        ));
    }

    /**
     * Keeps both prices in metadata under old_price and new_price, in that order.
     */
    private void logMarketListingRepriced(ServerPlayer seller, MarketListing listing, long newPrice) {
        economyService.logTransaction(new TransactionRecord(
            null,
            Instant.now(),
            TransactionType.MARKET_LISTING_REPRICED,
            seller.getUUID(),
            seller.getName().getString(),
            null,
            null,
            0L,
            economyService.getDisplayBalance(seller.getUUID()),
            listing.getItemId(),
            listing.getItemName(),
            listing.getQuantity(),
            listing.getId(),
            metadata("old_price", Long.toString(listing.getPrice()), "new_price", Long.toString(newPrice))
        ));
    }

    /**
     * The purchase and sale records share one transaction id and timestamp so they can be matched.
     * The buyer's amount is -price and the seller's is +price. Balances are read here, after the
     * transfer has gone through.
     */
    private void logMarketPurchaseAndSale(ServerPlayer buyer, MarketListing listing, long price) {
        String transactionId = UUID.randomUUID().toString();
        Instant timestamp = Instant.now();
        Map<String, String> metadata = metadata("price", Long.toString(price));

        economyService.logTransaction(new TransactionRecord(
            transactionId,
            timestamp,
            TransactionType.MARKET_PURCHASE,
            buyer.getUUID(),
            buyer.getName().getString(),
            listing.getSellerUuid(),
            listing.getSellerName(),
            -price,
            economyService.getBalance(buyer.getUUID()),
            listing.getItemId(),
            listing.getItemName(),
            listing.getQuantity(),
            listing.getId(),
            metadata
        ));
        economyService.logTransaction(new TransactionRecord(
            transactionId,
            timestamp,
            TransactionType.MARKET_SALE,
            listing.getSellerUuid(),
            listing.getSellerName(),
            buyer.getUUID(),
            buyer.getName().getString(),
            price,
            economyService.getBalance(listing.getSellerUuid()),
            listing.getItemId(),
            listing.getItemName(),
            listing.getQuantity(),
            listing.getId(),
            metadata
        ));
    }

    /**
     * Turns alternating key/value arguments into an ordered map. For example, ("old_price", "100",
     * "new_price", "150") becomes {old_price=100, new_price=150}. A pair with a null or blank key
     * or value is skipped, and an odd trailing value is ignored. No arguments gives an empty
     * immutable map; otherwise the map is a mutable LinkedHashMap.
     */
    private static Map<String, String> metadata(String... values) {
        if (values.length == 0) {
            return Map.of();
        }

        Map<String, String> metadata = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] == null || values[i].isBlank() || values[i + 1] == null || values[i + 1].isBlank()) {
                continue;
            }
            metadata.put(values[i], values[i + 1]);
        }
        return metadata;
    }

    /**
     * Estimates whether toAdd fits in the main inventory. Each empty slot counts as a full stack
     * of room, and each matching stack counts as its free room. For example, 20 items next to a
     * stack of 60 with a limit of 64 leaves 16 needed, and the next empty slot takes remaining to
     * 16 - 64 = -48, so the answer is true.
     */
    private static boolean hasInventorySpace(ServerPlayer player, ItemStack toAdd) {
        int remaining = toAdd.getCount();
        for (ItemStack stack : InventoryCompat.mainItems(player)) {
            if (stack.isEmpty()) {
                remaining -= toAdd.getMaxStackSize();
            } else if (InventoryCompat.sameItemAndData(stack, toAdd)) {
                remaining -= stack.getMaxStackSize() - stack.getCount();
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy is placed so the caller's stack object is not put back into the inventory. The hand
     * is refilled only if it is still empty. Otherwise the copy goes into the inventory, and
     * whatever add cannot fit is dropped at the player.
     */
    private static void restoreItem(ServerPlayer player, ItemStack stack) {
        ItemStack copy = stack.copy();
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, copy);
            player.getInventory().setChanged();
        } else if (!player.getInventory().add(copy)) {
            player.drop(copy, false);
        }
    }

    /**
     * Fills the original slot first. An empty slot takes the whole copy. A matching stack is
     * topped up, for example 50 of 64 plus 20 moves 14 and leaves 6 for the general inventory, and
     * what will not fit there is dropped.
     */
    private static void restoreItemToSlot(ServerPlayer player, ItemStack stack, int preferredSlot) {
        ItemStack copy = stack.copy();
        if (preferredSlot >= 0 && preferredSlot < InventoryCompat.mainItems(player).size()) {
            ItemStack current = InventoryCompat.mainItems(player).get(preferredSlot);
            if (current.isEmpty()) {
                InventoryCompat.mainItems(player).set(preferredSlot, copy);
                player.getInventory().setChanged();
                return;
            }
            if (InventoryCompat.sameItemAndData(current, copy)) {
                int move = Math.min(copy.getCount(), current.getMaxStackSize() - current.getCount());
                if (move > 0) {
                    current.grow(move);
                    copy.shrink(move);
                }
            }
        }
        if (!copy.isEmpty() && !player.getInventory().add(copy)) {
            player.drop(copy, false);
        }
        player.getInventory().setChanged();
    }

    /**
     * Hands over a copy of the stack and drops it at the player when the inventory cannot take it.
     * The inventory is then marked changed.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        ItemStack copy = stack.copy();
        if (!player.getInventory().add(copy)) {
            player.drop(copy, false);
        }
        player.getInventory().setChanged();
    }
}
