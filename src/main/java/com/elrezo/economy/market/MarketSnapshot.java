/*
 * Carries the data for one market screen as a value object: the constructor takes every value at
 * once, copies the listings into an unmodifiable list, and each getter returns a stored field as
 * it is. Nothing is computed or checked here, so the caller must work out the counts and limits
 * beforehand.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.List;

/**
 * What one player's market screen shows: the listings from MarketService.getListingsForSnapshot,
 * the player's balance, the currency, and the counts and limits for listing. The fields are in the
 * order MarketPackets writes them.
 */
public class MarketSnapshot {
    /**
     * Holds the result of List.copyOf, so it is unmodifiable and has no null elements; a null list
     * or a null element throws NullPointerException in the constructor.
     */
    private final List<MarketListingSnapshot> listings;
    private final long playerBalance;
    private final String currencySymbol;
    private final String currencyName;
    private final MoneyFormat.Style moneyStyle;
    /**
     * The count and its limit are stored side by side with no check between them, so 7 listings
     * against a limit of 5 is kept as given.
     */
    private final int currentPlayerActiveListingCount;
    private final int maxListingsPerPlayer;
    private final int totalActiveListingCount;
    private final int maxTotalListings;
    private final int listingExpirationDays;

    /**
     * The last five parameters are all int, so a swapped pair still compiles; keep the argument
     * order matching the fields.
     */
    public MarketSnapshot(List<MarketListingSnapshot> listings, long playerBalance, String currencySymbol,
                          String currencyName, MoneyFormat.Style moneyStyle, int currentPlayerActiveListingCount,
                          int maxListingsPerPlayer, int totalActiveListingCount, int maxTotalListings,
                          int listingExpirationDays) {
        // Copied so the caller's list cannot change the snapshot after it is built.
        this.listings = List.copyOf(listings);
        this.playerBalance = playerBalance;
        this.currencySymbol = currencySymbol;
        this.currencyName = currencyName;
        this.moneyStyle = moneyStyle;
        this.currentPlayerActiveListingCount = currentPlayerActiveListingCount;
        this.maxListingsPerPlayer = maxListingsPerPlayer;
        this.totalActiveListingCount = totalActiveListingCount;
        this.maxTotalListings = maxTotalListings;
        this.listingExpirationDays = listingExpirationDays;
    }

    /**
     * Returns the unmodifiable copy, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public List<MarketListingSnapshot> getListings() {
        return listings;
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

    public int getCurrentPlayerActiveListingCount() {
        return currentPlayerActiveListingCount;
    }

    public int getMaxListingsPerPlayer() {
        return maxListingsPerPlayer;
    }

    public int getTotalActiveListingCount() {
        return totalActiveListingCount;
    }

    public int getMaxTotalListings() {
        return maxTotalListings;
    }

    public int getListingExpirationDays() {
        return listingExpirationDays;
    }
}
