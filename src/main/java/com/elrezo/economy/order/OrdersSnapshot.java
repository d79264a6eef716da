/*
 * Carries the data for one orders screen as a value object: the constructor takes all sixteen
 * values at once, copies the order list into an unmodifiable list, and each getter returns a
 * stored field unchanged. No tax, limit or price rule is applied here; the caller supplies
 * finished numbers and flags.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.List;

/**
 * What one player's orders screen shows: the orders from OrderService.getOrdersForSnapshot, the
 * balance, the currency, the order settings and the active counts against their limits. The
 * fields are in the order OrderPackets writes them.
 */
public class OrdersSnapshot {
    /**
     * Holds the result of List.copyOf, so it is unmodifiable and has no null elements; a null list
     * or a null element makes the constructor throw NullPointerException.
     */
    private final List<OrderListingSnapshot> orders;
    private final long playerBalance;
    private final String currencySymbol;
    private final String currencyName;
    private final MoneyFormat.Style moneyStyle;
    /**
     * Stored as given; the order list is kept even when this is false.
     */
    private final boolean ordersEnabled;
    private final boolean ordersTaxEnabled;
    private final int ordersTaxFreeListing;
    /**
     * Only stored; this class works out no tax amount.
     */
    private final int ordersCreationTaxPercent;
    private final int maxQuantityPerOrder;
    /**
     * The minimum and maximum are independent longs, and nothing checks that the minimum is at
     * most the maximum.
     */
    private final long minPricePerItem;
    private final long maxPricePerItem;
    /**
     * Unlike in MarketSnapshot, each limit comes before its count here: the per-player limit, then
     * the player's count, then the global limit, then the global count.
     */
    private final int maxConcurrentOrdersPerPlayer;
    private final int currentPlayerActiveOrderCount;
    private final int maxTotalActiveOrders;
    private final int totalActiveOrderCount;

    /**
     * Runs of same-typed parameters (two booleans, then three ints, two longs and four ints) still
     * compile when two are swapped, so match the argument order to the fields.
     */
    public OrdersSnapshot(List<OrderListingSnapshot> orders, long playerBalance, String currencySymbol,
                          String currencyName, MoneyFormat.Style moneyStyle, boolean ordersEnabled,
                          boolean ordersTaxEnabled, int ordersTaxFreeListing, int ordersCreationTaxPercent,
                          int maxQuantityPerOrder, long minPricePerItem, long maxPricePerItem,
                          int maxConcurrentOrdersPerPlayer, int currentPlayerActiveOrderCount,
                          int maxTotalActiveOrders, int totalActiveOrderCount) {
        // Copied so the caller's list cannot change the snapshot after it is built.
        this.orders = List.copyOf(orders);
        this.playerBalance = playerBalance;
        this.currencySymbol = currencySymbol;
        this.currencyName = currencyName;
        this.moneyStyle = moneyStyle;
        this.ordersEnabled = ordersEnabled;
        this.ordersTaxEnabled = ordersTaxEnabled;
        this.ordersTaxFreeListing = ordersTaxFreeListing;
        this.ordersCreationTaxPercent = ordersCreationTaxPercent;
        this.maxQuantityPerOrder = maxQuantityPerOrder;
        this.minPricePerItem = minPricePerItem;
        this.maxPricePerItem = maxPricePerItem;
        this.maxConcurrentOrdersPerPlayer = maxConcurrentOrdersPerPlayer;
        this.currentPlayerActiveOrderCount = currentPlayerActiveOrderCount;
        this.maxTotalActiveOrders = maxTotalActiveOrders;
        this.totalActiveOrderCount = totalActiveOrderCount;
    }

    /**
     * Returns the unmodifiable copy, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<OrderListingSnapshot> getOrders() {
        return orders;
    }

    public long getPlayerBalance() {
        return playerBalance;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public MoneyFormat.Style getMoneyStyle() {
        return moneyStyle;
    }

    public boolean isOrdersEnabled() {
        return ordersEnabled;
    }

    public boolean isOrdersTaxEnabled() {
        return ordersTaxEnabled;
    }

    /**
     * How many active orders a player may hold before a new one is taxed.
     */
    public int getOrdersTaxFreeListing() {
        return ordersTaxFreeListing;
    }

    public int getOrdersCreationTaxPercent() {
        return ordersCreationTaxPercent;
    }

    public int getMaxQuantityPerOrder() {
        return maxQuantityPerOrder;
    }

    public long getMinPricePerItem() {
        return minPricePerItem;
    }

    public long getMaxPricePerItem() {
        return maxPricePerItem;
    }

    public int getMaxConcurrentOrdersPerPlayer() {
        return maxConcurrentOrdersPerPlayer;
    }

    public int getCurrentPlayerActiveOrderCount() {
        return currentPlayerActiveOrderCount;
    }

    public int getMaxTotalActiveOrders() {
        return maxTotalActiveOrders;
    }

    public int getTotalActiveOrderCount() {
        return totalActiveOrderCount;
    }
}
