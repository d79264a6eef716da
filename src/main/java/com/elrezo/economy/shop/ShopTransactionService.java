package com.elrezo.economy.shop;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.npc.NpcAbility;
import com.elrezo.economy.npc.NpcDefinition;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * Admin-shop trades for players and shop blocks alike. The item side goes through a storage the
 * caller passes in (a player's inventory or a block's buffer); money goes through EconomyService.
 * A trade that fails part-way puts the money or the items back.
 */
public class ShopTransactionService {
    /** The shop screen's bulk limit; larger requests can only come from a modified client. */
    public static final int MAX_TRADES = 10_000;
    /** The category id ShopActionHandler gives an NPC's inline shop. */
    public static final String NPC_SHOP_CATEGORY = "npc_shop";

    private final ShopService shopService;
    private final ShopPriceService shopPriceService;
    private final EconomyService economyService;

    public ShopTransactionService(ShopService shopService, ShopPriceService shopPriceService, EconomyService economyService) {
        this.shopService = shopService;
        this.shopPriceService = shopPriceService;
        this.economyService = economyService;
    }

    /**
     * Buys tradeCount batches of the entry for buyerId. When checkDisplayedPrice is set the first
     * trade's price must still be displayedPrice (shop blocks trade at whatever the price is).
     */
    public synchronized BuyResult buy(String categoryId, String itemId, long displayedPrice, int tradeCount, boolean checkDisplayedPrice,
                                      UUID buyerId, String buyerName, BuyItemStorage storage) {
        ShopEntry entry = findEntry(categoryId, itemId, displayedPrice, true);
        if (entry == null) {
            return BuyResult.failed(BuyFailure.ITEM_NOT_FOUND, "That shop item is no longer available.");
        }
        if (!entry.isCanBuy()) {
            return BuyResult.failed(BuyFailure.NOT_BUYABLE, entry.getDisplayName() + " cannot be bought.");
        }
        long totalItems = (long) tradeCount * entry.getQuantity();
        if (tradeCount < 1 || tradeCount > MAX_TRADES || totalItems > Integer.MAX_VALUE) {
            return BuyResult.failed(BuyFailure.INVALID_AMOUNT, "Choose between 1 and " + MAX_TRADES + " trades.");
        }
        ShopPriceService.TransactionPrices prices = shopPriceService.quote(categoryId, entry, tradeCount, true);
        if (checkDisplayedPrice && prices.firstPrice() != displayedPrice) {
            return BuyResult.failed(BuyFailure.PRICE_CHANGED, "The price of " + entry.getDisplayName() + " changed to "
                    + economyService.formatCurrencyBalance(prices.firstPrice()) + ". Check it and try again.");
        }
        if (economyService.getBalance(buyerId) < prices.totalPrice()) {
            return BuyResult.failed(BuyFailure.INSUFFICIENT_FUNDS, "You need " + economyService.formatCurrencyBalance(prices.totalPrice())
                    + " to buy " + totalItems + "x " + entry.getDisplayName() + ".");
        }
        if (storage.countSpaceFor(entry) < totalItems) {
            return BuyResult.failed(BuyFailure.NO_SPACE, "Not enough space for " + totalItems + "x " + entry.getDisplayName() + ".");
        }
        EconomyService.EconomyResult payment = economyService.withdraw(buyerId, buyerName, prices.totalPrice());
        if (!payment.isSuccess()) {
            return BuyResult.failed(BuyFailure.INSUFFICIENT_FUNDS, payment.getMessage());
        }
        if (!storage.addItems(entry, (int) totalItems)) {
            economyService.compensate(buyerId, buyerName, prices.totalPrice(), true, "a shop purchase that could not be delivered");
            return BuyResult.failed(BuyFailure.NO_SPACE, "Not enough space for " + totalItems + "x " + entry.getDisplayName() + ".");
        }
        record(categoryId, entry, tradeCount, true, buyerId, buyerName, -prices.totalPrice(), totalItems);
        return new BuyResult(true, null, "", entry, prices.totalPrice(), totalItems, prices);
    }

    /** The mirror of buy: items come out of the storage first and go back if the payout fails. */
    public synchronized SellResult sell(String categoryId, String itemId, long displayedPrice, int tradeCount, boolean checkDisplayedPrice,
                                        UUID sellerId, String sellerName, SellItemStorage storage) {
        ShopEntry entry = findEntry(categoryId, itemId, displayedPrice, false);
        if (entry == null) {
            return SellResult.failed(SellFailure.ITEM_NOT_FOUND, "That shop item is no longer available.");
        }
        if (!entry.isCanSell()) {
            return SellResult.failed(SellFailure.NOT_SELLABLE, entry.getDisplayName() + " cannot be sold here.");
        }
        long totalItems = (long) tradeCount * entry.getQuantity();
        if (tradeCount < 1 || tradeCount > MAX_TRADES || totalItems > Integer.MAX_VALUE) {
            return SellResult.failed(SellFailure.INVALID_AMOUNT, "Choose between 1 and " + MAX_TRADES + " trades.");
        }
        ShopPriceService.TransactionPrices prices = shopPriceService.quote(categoryId, entry, tradeCount, false);
        if (checkDisplayedPrice && prices.firstPrice() != displayedPrice) {
            return SellResult.failed(SellFailure.PRICE_CHANGED, "The price of " + entry.getDisplayName() + " changed to "
                    + economyService.formatCurrencyBalance(prices.firstPrice()) + ". Check it and try again.");
        }
        if (storage.countMatchingItems(entry) < totalItems) {
            return SellResult.failed(SellFailure.NOT_ENOUGH_ITEMS, "You need " + totalItems + "x " + entry.getDisplayName() + " to sell.");
        }
        RemovedItems removed = storage.removeMatchingItems(entry, (int) totalItems);
        if (removed == null) {
            return SellResult.failed(SellFailure.NOT_ENOUGH_ITEMS, "You need " + totalItems + "x " + entry.getDisplayName() + " to sell.");
        }
        EconomyService.EconomyResult payout = economyService.deposit(sellerId, sellerName, prices.totalPrice());
        if (!payout.isSuccess()) {
            removed.restore();
            return SellResult.failed(SellFailure.PAYMENT_FAILED, payout.getMessage());
        }
        record(categoryId, entry, tradeCount, false, sellerId, sellerName, prices.totalPrice(), totalItems);
        return new SellResult(true, null, "", entry, prices.totalPrice(), totalItems, prices);
    }

    /**
     * Admin-shop entries come from the shop files. An NPC's inline shop has no category, so its
     * entry is searched among every NPC's inline items, preferring one at the price the client
     * showed, since two NPCs may list the same item at different prices.
     */
    private ShopEntry findEntry(String categoryId, String itemId, long displayedPrice, boolean buy) {
        if (!NPC_SHOP_CATEGORY.equals(categoryId)) {
            return shopService.findEntry(categoryId, itemId);
        }
        ShopEntry found = null;
        for (NpcDefinition definition : MiguelEconomy.getNpcService().getDefinitions()) {
            for (NpcAbility ability : definition.getAbilities()) {
                if (!(ability instanceof NpcAbility.ShopAbility shop) || !shop.isInline()) {
                    continue;
                }
                ShopEntry entry = ShopService.findIn(shop.items(), itemId);
                if (entry != null && (long) (buy ? entry.getBuyPrice() : entry.getSellPrice()) == displayedPrice) {
                    return entry;
                }
                found = found == null ? entry : found;
            }
        }
        return found;
    }

    private void record(String categoryId, ShopEntry entry, int tradeCount, boolean buy, UUID playerId, String playerName,
                        long amount, long totalItems) {
        // NPC inline shops trade at their listed prices, so only admin-shop entries move prices.
        if (!NPC_SHOP_CATEGORY.equals(categoryId)) {
            shopPriceService.recordTrades(categoryId, entry, tradeCount, buy);
        }
        economyService.logTransaction(new TransactionRecord(null, Instant.now(), buy ? TransactionType.SHOP_BUY : TransactionType.SHOP_SELL,
                playerId, playerName, null, null, amount, economyService.getBalance(playerId), entry.getItemId(),
                entry.getDisplayName(), (int) totalItems, categoryId, Map.of("trades", Integer.toString(tradeCount))));
    }

    /** Where bought items go. */
    public interface BuyItemStorage {
        long countSpaceFor(ShopEntry entry);

        /** All or nothing: false leaves the storage as it was. */
        boolean addItems(ShopEntry entry, int count);
    }

    /** Where sold items come from. */
    public interface SellItemStorage {
        int countMatchingItems(ShopEntry entry);

        /** Null, with nothing taken, when there are too few items. */
        RemovedItems removeMatchingItems(ShopEntry entry, int count);
    }

    /** Puts back items a storage handed over for a sale that then failed. */
    @FunctionalInterface
    public interface RemovedItems {
        void restore();
    }

    public enum BuyFailure { ITEM_NOT_FOUND, NOT_BUYABLE, INVALID_AMOUNT, PRICE_CHANGED, INSUFFICIENT_FUNDS, NO_SPACE }

    public enum SellFailure { ITEM_NOT_FOUND, NOT_SELLABLE, INVALID_AMOUNT, PRICE_CHANGED, NOT_ENOUGH_ITEMS, PAYMENT_FAILED }

    /** price is what all trades cost together; failure is null on success. */
    public record BuyResult(boolean success, BuyFailure failure, String message, ShopEntry entry, long price,
                            long totalItemCount, ShopPriceService.TransactionPrices prices) {
        static BuyResult failed(BuyFailure failure, String message) {
            return new BuyResult(false, failure, message, null, 0L, 0L, null);
        }
    }

    public record SellResult(boolean success, SellFailure failure, String message, ShopEntry entry, long price,
                             long totalItemCount, ShopPriceService.TransactionPrices prices) {
        static SellResult failed(SellFailure failure, String message) {
            return new SellResult(false, failure, message, null, 0L, 0L, null);
        }
    }
}
