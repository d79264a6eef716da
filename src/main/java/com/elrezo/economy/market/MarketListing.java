/*
 * Holds one market offer: the seller, the item stack, the price, when it was created and its
 * status. Fields never change after construction, so a price or status change yields a new listing
 * through withPrice or withStatus, and every other field carries over. The stack is copied on the
 * way in and on the way out, so no caller can alter the stored item.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.compat.RegistryCompat;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class MarketListing {
    private final String id;
    private final UUID sellerUuid;
    private final String sellerName;
    private final ItemStack itemStack;
    private final long price;
    private final Instant createdAt;
    private final MarketListingStatus status;

    public MarketListing(String id, UUID sellerUuid, String sellerName, ItemStack itemStack, long price, Instant createdAt) {
        // Defaults to ACTIVE, so new offers need no explicit status.
        this(id, sellerUuid, sellerName, itemStack, price, createdAt, MarketListingStatus.ACTIVE);
    }

    public MarketListing(String id, UUID sellerUuid, String sellerName, ItemStack itemStack, long price,
                         Instant createdAt, MarketListingStatus status) {
        this.id = id;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        // Copying here means later edits to the caller's stack do not reach the listing; a null
        // stack throws NullPointerException at this point.
        this.itemStack = itemStack.copy();
        this.price = price;
        this.createdAt = createdAt;
        // A null status becomes ACTIVE, so isActive and isReturned never dereference null.
        this.status = status == null ? MarketListingStatus.ACTIVE : status;
    }

    public String getId() {
        return id;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public ItemStack getItemStack() {
        return itemStack.copy();
    }

    public long getPrice() {
        return price;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public MarketListingStatus getStatus() {
        return status;
    }

    public boolean isActive() {
        return status.isActive();
    }

    public boolean isReturned() {
        return status.isReturned();
    }

    public MarketListing withPrice(long newPrice) {
        // The stored stack passed here is copied again by the constructor; price is not checked,
        // so zero or negative values pass through.
        return new MarketListing(id, sellerUuid, sellerName, itemStack, newPrice, createdAt, status);
    }

    public MarketListing withStatus(MarketListingStatus newStatus) {
        return new MarketListing(id, sellerUuid, sellerName, itemStack, price, createdAt, newStatus);
    }

    public String getItemId() {
        // Item registry key as text, read from the stored stack without copying it.
        return RegistryCompat.itemKey(itemStack.getItem()).toString();
    }

    public String getItemName() {
        return itemStack.getHoverName().getString();
    }

    public int getQuantity() {
        return itemStack.getCount();
    }
}
