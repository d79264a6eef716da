package com.elrezo.economy.market;

/**
 * Where a listing stands. Only ACTIVE can be bought; CANCELLED and EXPIRED are returned listings
 * whose item waits in storage until the seller reclaims it.
 */
public enum MarketListingStatus {
    ACTIVE("active", "Active"),
    CANCELLED("cancelled", "Cancelled"),
    EXPIRED("expired", "Expired");

    private final String serializedName;
    private final String displayName;

    MarketListingStatus(String serializedName, String displayName) {
        this.serializedName = serializedName;
        this.displayName = displayName;
    }

    public boolean isActive() {
        return this == ACTIVE;
    }

    public boolean isReturned() {
        return this != ACTIVE;
    }

    /**
     * MarketScreen compares this text with "Expired" to colour the status.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The name written to the listings file and to the network.
     */
    public String getSerializedName() {
        return serializedName;
    }

    /**
     * Returns null for an unknown or null name; MarketListing and MarketListingSnapshot turn that
     * null into ACTIVE.
     */
    public static MarketListingStatus fromSerializedName(String name) {
        for (MarketListingStatus status : values()) {
            if (status.serializedName.equals(name)) {
                return status;
            }
        }
        return null;
    }
}
