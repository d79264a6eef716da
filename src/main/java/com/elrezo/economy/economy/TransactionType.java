package com.elrezo.economy.economy;

/**
 * Kind of a logged money event. The name is stored in the history files, so constants must not be
 * renamed. The market, order, shop and daily flags come from the name prefix, so a new type joins
 * its /history filter by its name.
 */
public enum TransactionType {
    PAY,
    ADMIN_GIVE,
    ADMIN_TAKE,
    ADMIN_SET,
    ADMIN_RESET,
    DEATH_PENALTY,
    SHOP_BUY,
    SHOP_SELL,
    MONEY_REDEEM,
    ORDER_CREATION_TAX,
    MARKET_LISTING_CREATED,
    MARKET_LISTING_REPRICED,
    MARKET_LISTING_CANCELLED,
    MARKET_PURCHASE,
    MARKET_SALE,
    MARKET_LISTING_EXPIRED,
    ORDER_CREATED,
    ORDER_RESERVED,
    ORDER_PARTIALLY_FULFILLED,
    ORDER_COMPLETED,
    ORDER_CLAIMED,
    ORDER_CANCELLED,
    ORDER_REFUNDED,
    BANKER_DEPOSIT,
    BANKER_WITHDRAW,
    CLAIM_PURCHASE,
    CLAIM_REFUND,
    DAILY_REWARD;

    public boolean isMarket() {
        return name().startsWith("MARKET_");
    }

    public boolean isOrder() {
        return name().startsWith("ORDER_");
    }

    public boolean isShop() {
        return name().startsWith("SHOP_");
    }

    public boolean isDaily() {
        return name().startsWith("DAILY_");
    }
}
