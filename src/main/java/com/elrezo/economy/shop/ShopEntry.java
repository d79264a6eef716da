/*
 * Holds one shop listing: its item, display name, buy and sell prices, quantity, buy/sell flags,
 * owned count and optional per-entry dynamic pricing overrides, all fixed at construction. Each
 * shorter constructor fills the later arguments with defaults and chains to the full one. The only
 * state that changes is the item-stack template set by resolveTemplate and the display stack built
 * lazily from it. templateStack falls back to a plain stack of the item when no template is set.
 * forSnapshot makes a copy with new prices, flags and owned count that carries the resolved
 * template over.
 */
package com.elrezo.economy.shop;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ShopEntry {
    private final String itemId;
    private final Item item;
    private final String displayName;
    private final double buyPrice;
    private final double sellPrice;
    private final int quantity;
    private final boolean canBuy;
    private final boolean canSell;
    private final boolean dynamic;
    private final double pressureChange;
    private final int ownedCount;
    /**
     * Each override is boxed so that null can stand for "not set"; the getters return that null
     * unchanged.
     */
    private final Integer dynamicPricingSaveEverySuccessfulTransactionsOverride;
    private final Long dynamicPricingDecayHalfLifeMinutesOverride;
    private final Double dynamicPricingMinMultiplierOverride;
    private final Double dynamicPricingMaxMultiplierOverride;
    private final Double dynamicPricingDefaultPressureChangeOverride;
    private final Integer dynamicPricingHistoryMaxSamplesOverride;
    private final Long dynamicPricingHistoryMinSampleIntervalMinutesOverride;
    private final String itemDataJson;
    /**
     * Both stacks are volatile so a reference written by resolveTemplate or displayStack on one
     * thread is seen by readers on other threads.
     */
    private volatile ItemStack template;
    private volatile ItemStack displayStack;

    /**
     * Plain listing: not dynamic, zero pressure change and zero owned count.
     */
    public ShopEntry(String itemId, Item item, String displayName, double buyPrice, double sellPrice, int quantity, boolean canBuy, boolean canSell) {
        this(itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell, false, 0.0D, 0);
    }

    /**
     * Same defaults as above, but with the owned count supplied.
     */
    public ShopEntry(String itemId, Item item, String displayName, double buyPrice, double sellPrice, int quantity, boolean canBuy, boolean canSell, int ownedCount) {
        this(itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell, false, 0.0D, ownedCount);
    }

    /**
     * All seven dynamic pricing overrides are left null.
     */
    public ShopEntry(String itemId, Item item, String displayName, double buyPrice, double sellPrice, int quantity, boolean canBuy, boolean canSell, boolean dynamic, double pressureChange, int ownedCount) {
        this(itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell, dynamic, pressureChange, ownedCount, null, null, null, null, null, null, null);
    }

    public ShopEntry(String itemId, Item item, String displayName, double buyPrice, double sellPrice, int quantity,
                     boolean canBuy, boolean canSell, boolean dynamic, double pressureChange, int ownedCount,
                     Integer dynamicPricingSaveEverySuccessfulTransactionsOverride,
                     Long dynamicPricingDecayHalfLifeMinutesOverride,
                     Double dynamicPricingMinMultiplierOverride,
                     Double dynamicPricingMaxMultiplierOverride,
                     Double dynamicPricingDefaultPressureChangeOverride,
                     Integer dynamicPricingHistoryMaxSamplesOverride,
                     Long dynamicPricingHistoryMinSampleIntervalMinutesOverride) {
        // No item data, so hasItemData() is false for entries built through this constructor.
        this(itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell, dynamic, pressureChange, ownedCount,
                dynamicPricingSaveEverySuccessfulTransactionsOverride,
                dynamicPricingDecayHalfLifeMinutesOverride,
                dynamicPricingMinMultiplierOverride,
                dynamicPricingMaxMultiplierOverride,
                dynamicPricingDefaultPressureChangeOverride,
                dynamicPricingHistoryMaxSamplesOverride,
                dynamicPricingHistoryMinSampleIntervalMinutesOverride,
                null);
    }

    public ShopEntry(String itemId, Item item, String displayName, double buyPrice, double sellPrice, int quantity,
                     boolean canBuy, boolean canSell, boolean dynamic, double pressureChange, int ownedCount,
                     Integer dynamicPricingSaveEverySuccessfulTransactionsOverride,
                     Long dynamicPricingDecayHalfLifeMinutesOverride,
                     Double dynamicPricingMinMultiplierOverride,
                     Double dynamicPricingMaxMultiplierOverride,
                     Double dynamicPricingDefaultPressureChangeOverride,
                     Integer dynamicPricingHistoryMaxSamplesOverride,
                     Long dynamicPricingHistoryMinSampleIntervalMinutesOverride,
                     String itemDataJson) {
        this.itemId = itemId;
        this.item = item;
        this.displayName = displayName;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.quantity = quantity;
        this.canBuy = canBuy;
        this.canSell = canSell;
        this.dynamic = dynamic;
        this.pressureChange = pressureChange;
        this.ownedCount = ownedCount;
        this.dynamicPricingSaveEverySuccessfulTransactionsOverride = dynamicPricingSaveEverySuccessfulTransactionsOverride;
        this.dynamicPricingDecayHalfLifeMinutesOverride = dynamicPricingDecayHalfLifeMinutesOverride;
        this.dynamicPricingMinMultiplierOverride = dynamicPricingMinMultiplierOverride;
        this.dynamicPricingMaxMultiplierOverride = dynamicPricingMaxMultiplierOverride;
        this.dynamicPricingDefaultPressureChangeOverride = dynamicPricingDefaultPressureChangeOverride;
        this.dynamicPricingHistoryMaxSamplesOverride = dynamicPricingHistoryMaxSamplesOverride;
        this.dynamicPricingHistoryMinSampleIntervalMinutesOverride = dynamicPricingHistoryMinSampleIntervalMinutesOverride;
        // Null and blank JSON both become null, so hasItemData() is true only for non-blank data;
        // for example "   " is stored as null.
        this.itemDataJson = itemDataJson == null || itemDataJson.isBlank() ? null : itemDataJson;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemDataJson() {
        return itemDataJson;
    }

    public boolean hasItemData() {
        return itemDataJson != null;
    }

    /**
     * Stores a single-count copy of the given stack, so later changes to the caller's stack do not
     * reach the template. A null or empty stack clears the template, and templateStack then falls
     * back to the bare item.
     */
    public void resolveTemplate(ItemStack resolved) {
        ItemStack prepared = null;
        if (resolved != null && !resolved.isEmpty()) {
            prepared = resolved.copy();
            prepared.setCount(1);
        }
        // Cleared after the template is written, so the next displayStack() call rebuilds from
        // the new template instead of returning or rebuilding the old one.
        this.template = prepared;
        this.displayStack = null;
    }

    public ItemStack templateStack() {
        // Hands out a fresh copy on each call, so callers may change its count or data without
        // touching the stored template.
        return template != null ? template.copy() : new ItemStack(item);
    }

    /**
     * The count is set on that copy only; for example, a quantity of 16 gives a stack of 16 while
     * the template stays at 1.
     */
    public ItemStack templateStack(int count) {
        ItemStack stack = templateStack();
        stack.setCount(count);
        return stack;
    }

    /**
     * Keeps the item id, item, display name, quantity, dynamic flag, pressure change and item
     * data, and replaces the prices, flags and owned count. All override arguments are passed as
     * null, so the copy's override getters return null. The template goes through resolveTemplate
     * again, giving the copy its own single-count copy, or no template if this entry has none.
     */
    public ShopEntry forSnapshot(double snapshotBuyPrice, double snapshotSellPrice, boolean snapshotCanBuy, boolean snapshotCanSell, int snapshotOwnedCount) {
        ShopEntry copy = new ShopEntry(itemId, item, displayName, snapshotBuyPrice, snapshotSellPrice, quantity, snapshotCanBuy, snapshotCanSell, dynamic, pressureChange, snapshotOwnedCount, null, null, null, null, null, null, null, itemDataJson);
        copy.resolveTemplate(this.template);
        return copy;
    }

    /**
     * Builds the stack once and caches it until resolveTemplate clears it. The quantity is clamped
     * to at least 1, so an entry with quantity 0 or less still shows one item. Unlike
     * templateStack, this returns the same cached instance each time, so any change a caller makes
     * to it shows up in later calls.
     */
    public ItemStack displayStack() {
        ItemStack cached = this.displayStack;
        if (cached == null) {
            cached = templateStack(Math.max(1, quantity));
            this.displayStack = cached;
        }
        return cached;
    }

    public Item getItem() {
        return item;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public double getSellPrice() {
        return sellPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isCanBuy() {
        return canBuy;
    }

    public boolean isCanSell() {
        return canSell;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public double getPressureChange() {
        return pressureChange;
    }

    public int getOwnedCount() {
        return ownedCount;
    }

    public Integer getDynamicPricingSaveEverySuccessfulTransactionsOverride() {
        return dynamicPricingSaveEverySuccessfulTransactionsOverride;
    }

    public Long getDynamicPricingDecayHalfLifeMinutesOverride() {
        return dynamicPricingDecayHalfLifeMinutesOverride;
    }

    public Double getDynamicPricingMinMultiplierOverride() {
        return dynamicPricingMinMultiplierOverride;
    }

    public Double getDynamicPricingMaxMultiplierOverride() {
        return dynamicPricingMaxMultiplierOverride;
    }

    public Double getDynamicPricingDefaultPressureChangeOverride() {
        return dynamicPricingDefaultPressureChangeOverride;
    }

    public Integer getDynamicPricingHistoryMaxSamplesOverride() {
        return dynamicPricingHistoryMaxSamplesOverride;
    }

    public Long getDynamicPricingHistoryMinSampleIntervalMinutesOverride() {
        return dynamicPricingHistoryMinSampleIntervalMinutesOverride;
    }
}
