/*
 * Holds one buy order: the buyer, the requested item, the price per unit, how many units are still
 * wanted, and how many have been delivered and wait for the buyer. The id, buyer, item, price,
 * original quantity, tax and creation time are fixed. The remaining and stored counts and the
 * cancelled flag change through setters, and the status checks read from those counts. The item is
 * kept as a one-count template that is copied on the way in and on the way out.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.compat.RegistryCompat;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class PlayerOrder {
    private final String id;
    private final UUID buyerUuid;
    private final String buyerName;
    private final ItemStack requestedItemTemplate;
    private final long pricePerItem;
    private final int originalQuantity;
    private int remainingQuantity;
    private int storedQuantity;
    private final long creationTaxAmount;
    private final Instant createdAt;
    private boolean cancelled;

    public PlayerOrder(String id, UUID buyerUuid, String buyerName, ItemStack requestedItemTemplate,
                       long pricePerItem, int originalQuantity, int remainingQuantity, int storedQuantity,
                       long creationTaxAmount, Instant createdAt, boolean cancelled) {
        this.id = id;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        // The copy keeps later changes to the caller's stack from reaching the order. An empty
        // stack is kept as is; any other stack is set to a count of one.
        this.requestedItemTemplate = requestedItemTemplate.copy();
        if (!this.requestedItemTemplate.isEmpty()) {
            this.requestedItemTemplate.setCount(1);
        }
        this.pricePerItem = pricePerItem;
        this.originalQuantity = originalQuantity;
        this.remainingQuantity = remainingQuantity;
        this.storedQuantity = storedQuantity;
        // Negative tax is stored as 0, matching what the loader does.
        this.creationTaxAmount = Math.max(0L, creationTaxAmount);
        this.createdAt = createdAt;
        this.cancelled = cancelled;
    }

    public String getId() {
        return id;
    }

    public UUID getBuyerUuid() {
        return buyerUuid;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public ItemStack getRequestedItemTemplate() {
        // Each call returns a fresh copy, so changing the result leaves the template untouched.
        return requestedItemTemplate.copy();
    }

    public long getPricePerItem() {
        return pricePerItem;
    }

    public int getOriginalQuantity() {
        return originalQuantity;
    }

    public int getRemainingQuantity() {
        return remainingQuantity;
    }

    public void setRemainingQuantity(int remainingQuantity) {
        // No range check is made here; the service's loader rejects values outside
        // 0..originalQuantity.
        this.remainingQuantity = remainingQuantity;
    }

    public int getStoredQuantity() {
        return storedQuantity;
    }

    public void setStoredQuantity(int storedQuantity) {
        // No range check is made here; the service's loader rejects values outside
        // 0..originalQuantity.
        this.storedQuantity = storedQuantity;
    }

    public long getCreationTaxAmount() {
        return creationTaxAmount;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * The cancelled flag is not consulted; the loader zeroes remaining units for cancelled orders,
     * which makes them inactive.
     */
    public boolean isActive() {
        return remainingQuantity > 0;
    }

    /**
     * True while no unit has been filled or delivered, e.g. original 10, remaining 10, stored 0.
     */
    public boolean isUntouched() {
        return remainingQuantity == originalQuantity && storedQuantity == 0;
    }

    /**
     * True when there is nothing left to fill and nothing left to hand over, e.g. remaining 0 and
     * stored 0. The loader drops such orders.
     */
    public boolean shouldRemove() {
        return remainingQuantity == 0 && storedQuantity == 0;
    }

    public String getItemId() {
        // The item's registry key, as text.
        return RegistryCompat.itemKey(requestedItemTemplate.getItem()).toString();
    }

    public String getItemName() {
        return requestedItemTemplate.getHoverName().getString();
    }
}
