package com.elrezo.economy.shop;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.List;

/**
 * One player's view of the shop as sent to the client: the categories with per-player prices and
 * held counts, plus the balance and how money is shown.
 */
public class ShopSnapshot {
    private final List<ShopCategory> categories;
    private final long playerBalance;
    private final String currencySymbol;
    private final String currencyName;
    private final MoneyFormat.Style moneyStyle;

    public ShopSnapshot(List<ShopCategory> categories, long playerBalance, String currencySymbol, String currencyName, MoneyFormat.Style moneyStyle) {
        // Copied so the screens, which keep the snapshot, never see later changes to the list.
        this.categories = List.copyOf(categories);
        this.playerBalance = playerBalance;
        this.currencySymbol = currencySymbol;
        this.currencyName = currencyName;
        this.moneyStyle = moneyStyle;
    }

    public List<ShopCategory> getCategories() {
        return categories;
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
}
