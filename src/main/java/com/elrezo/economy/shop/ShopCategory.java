/*
 * Immutable shop category holding an id, a display name, an icon id and item, and its entries
 * copied into an unmodifiable list. It also carries seven nullable dynamic-pricing override values
 * that are stored and returned unchanged. ShopActionHandler builds its per-player copies with the
 * five-argument constructor, which sets every override to null.
 */
package com.elrezo.economy.shop;

import java.util.List;

import net.minecraft.world.item.Item;

public class ShopCategory {
    private final String id;
    private final String name;
    private final String iconId;
    private final Item icon;
    private final List<ShopEntry> items;
    /**
     * Boxed types so each override can hold null.
     */
    private final Integer dynamicPricingSaveEverySuccessfulTransactionsOverride;
    private final Long dynamicPricingDecayHalfLifeMinutesOverride;
    private final Double dynamicPricingMinMultiplierOverride;
    private final Double dynamicPricingMaxMultiplierOverride;
    private final Double dynamicPricingDefaultPressureChangeOverride;
    private final Integer dynamicPricingHistoryMaxSamplesOverride;
    private final Long dynamicPricingHistoryMinSampleIntervalMinutesOverride;

    /**
     * Every override is set to null, so a copy made through this constructor does not carry the
     * overrides of the category it was copied from.
     */
    public ShopCategory(String id, String name, String iconId, Item icon, List<ShopEntry> items) {
        this(id, name, iconId, icon, items,
                null, null, null, null, null, null, null);
    }

    public ShopCategory(
            String id,
            String name,
            String iconId,
            Item icon,
            List<ShopEntry> items,
            Integer dynamicPricingSaveEverySuccessfulTransactionsOverride,
            Long dynamicPricingDecayHalfLifeMinutesOverride,
            Double dynamicPricingMinMultiplierOverride,
            Double dynamicPricingMaxMultiplierOverride,
            Double dynamicPricingDefaultPressureChangeOverride,
            Integer dynamicPricingHistoryMaxSamplesOverride,
            Long dynamicPricingHistoryMinSampleIntervalMinutesOverride
    ) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.icon = icon;
        // List.copyOf rejects a null list or null entries with NullPointerException, and later
        // changes to the caller's list do not show here.
        this.items = List.copyOf(items);
        this.dynamicPricingSaveEverySuccessfulTransactionsOverride = dynamicPricingSaveEverySuccessfulTransactionsOverride;
        this.dynamicPricingDecayHalfLifeMinutesOverride = dynamicPricingDecayHalfLifeMinutesOverride;
        this.dynamicPricingMinMultiplierOverride = dynamicPricingMinMultiplierOverride;
        this.dynamicPricingMaxMultiplierOverride = dynamicPricingMaxMultiplierOverride;
        this.dynamicPricingDefaultPressureChangeOverride = dynamicPricingDefaultPressureChangeOverride;
        this.dynamicPricingHistoryMaxSamplesOverride = dynamicPricingHistoryMaxSamplesOverride;
        this.dynamicPricingHistoryMinSampleIntervalMinutesOverride = dynamicPricingHistoryMinSampleIntervalMinutesOverride;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconId() {
        return iconId;
    }

    public Item getIcon() {
        return icon;
    }

    /**
     * The returned list is unmodifiable, so callers that need a changed list, like the snapshot
     * builders, build a new category instead.
     */
    public List<ShopEntry> getItems() {
        return items;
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
