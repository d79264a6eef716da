package com.elrezo.economy.market;

import com.elrezo.economy.compat.RegistryCompat;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class MarketListingSnapshot {
    private final String id;
    private final UUID sellerUuid;
    private final String sellerName;
    private final ItemStack itemStack;
    private final long price;
    private final long createdAtEpochMillis;
    private final MarketListingStatus status;

    public MarketListingSnapshot(String id, UUID sellerUuid, String sellerName, ItemStack itemStack, long price,
                                 long createdAtEpochMillis, MarketListingStatus status) {
        this.id = id;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.itemStack = itemStack.copy();
        this.price = price;
        this.createdAtEpochMillis = createdAtEpochMillis;
        this.status = status == null ? MarketListingStatus.ACTIVE : status;
    }

    public static MarketListingSnapshot fromListing(MarketListing listing) {
        return new MarketListingSnapshot(
                listing.getId(),
                listing.getSellerUuid(),
                listing.getSellerName(),
                listing.getItemStack(),
                listing.getPrice(),
                listing.getCreatedAt().toEpochMilli(),
                listing.getStatus()
        );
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

    public ItemStack itemStackView() {
        // No copy is made, so any change made through this reference alters the snapshot's own
        // stack.
        return itemStack;
    }

    public long getPrice() {
        return price;
    }

    public long getCreatedAtEpochMillis() {
        return createdAtEpochMillis;
    }

    public Instant getCreatedAt() {
        // Builds a new Instant from the stored milliseconds on each call.
        return Instant.ofEpochMilli(createdAtEpochMillis);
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

    public String getStatusDisplayName() {
        return status.getDisplayName();
    }

    public String getItemId() {
        return RegistryCompat.itemKey(itemStack.getItem()).toString();
    }

    public String getItemName() {
        return itemStack.getHoverName().getString();
    }

    public int getQuantity() {
        return itemStack.getCount();
    }
}
