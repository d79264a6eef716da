/*
 * Holds a fixed copy of one player order's fields for display and for sending over the network.
 * fromOrder copies them from a PlayerOrder, and the order packet codec rebuilds the snapshot on
 * the receiving side through the same constructor. The item template is copied and kept as a
 * single item. getRequestedItemTemplate hands out fresh copies, while requestedItemView returns
 * the held stack itself. isActive and isUntouched are worked out from the stored quantities rather
 * than kept as fields.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.compat.RegistryCompat;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class OrderListingSnapshot {
    private final String id;
    private final UUID buyerUuid;
    private final String buyerName;
    private final ItemStack requestedItemTemplate;
    private final long pricePerItem;
    private final int originalQuantity;
    private final int remainingQuantity;
    private final int storedQuantity;
    private final long creationTaxAmount;
    private final long createdAtEpochMillis;
    private final boolean cancelled;

    public OrderListingSnapshot(String id, UUID buyerUuid, String buyerName, ItemStack requestedItemTemplate, long pricePerItem, int originalQuantity, int remainingQuantity, int storedQuantity, long creationTaxAmount, long createdAtEpochMillis, boolean cancelled) {
        this.id = id;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        // The caller's stack is copied so that later changes to it do not reach this snapshot. A
        // non-empty template is cut to a count of one, so a template of 16 dirt is stored as 1
        // dirt. An empty stack is left untouched.
        this.requestedItemTemplate = requestedItemTemplate.copy();
        if (!this.requestedItemTemplate.isEmpty()) {
            this.requestedItemTemplate.setCount(1);
        }
        this.pricePerItem = pricePerItem;
        this.originalQuantity = originalQuantity;
        this.remainingQuantity = remainingQuantity;
        this.storedQuantity = storedQuantity;
        // A negative tax is clamped to zero, so -5 becomes 0. This happens both when copying from
        // an order and when decoding from the network.
        this.creationTaxAmount = Math.max(0L, creationTaxAmount);
        this.createdAtEpochMillis = createdAtEpochMillis;
        this.cancelled = cancelled;
    }

    public static OrderListingSnapshot fromOrder(PlayerOrder order) {
        return new OrderListingSnapshot(
                order.getId(),
                order.getBuyerUuid(),
                order.getBuyerName(),
                order.getRequestedItemTemplate(),
                order.getPricePerItem(),
                order.getOriginalQuantity(),
                order.getRemainingQuantity(),
                order.getStoredQuantity(),
                order.getCreationTaxAmount(),
                order.getCreatedAt().toEpochMilli(),
                order.isCancelled()
        );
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

    /**
     * Returns a new copy on every call, so callers such as the packet encoder can change it
     * without affecting the snapshot.
     */
    public ItemStack getRequestedItemTemplate() {
        return requestedItemTemplate.copy();
    }

    /**
     * Returns the held stack without copying. Any change a caller makes to it changes this
     * snapshot and every later copy taken from it.
     */
    public ItemStack requestedItemView() {
        return requestedItemTemplate;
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

    public int getStoredQuantity() {
        return storedQuantity;
    }

    public long getCreationTaxAmount() {
        return creationTaxAmount;
    }

    public long getCreatedAtEpochMillis() {
        return createdAtEpochMillis;
    }

    public Instant getCreatedAt() {
        return Instant.ofEpochMilli(createdAtEpochMillis);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only the remaining quantity is checked, not the cancelled flag. A cancelled order with items
     * left still counts as active here.
     */
    public boolean isActive() {
        return remainingQuantity > 0;
    }

    /**
     * True only if nothing has been filled and nothing is waiting to be claimed. For example,
     * original 64, remaining 64 and stored 0 gives true, but remaining 60 gives false.
     */
    public boolean isUntouched() {
        return remainingQuantity == originalQuantity && storedQuantity == 0;
    }

    /**
     * The registry key of the template's item, turned into its string form.
     */
    public String getItemId() {
        return RegistryCompat.itemKey(requestedItemTemplate.getItem()).toString();
    }

    public String getItemName() {
        return requestedItemTemplate.getHoverName().getString();
    }
}
