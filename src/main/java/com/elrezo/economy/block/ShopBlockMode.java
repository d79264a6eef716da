package com.elrezo.economy.block;

/**
 * What a tier 2 shop block does with its buffer. The id is what the config screen and the saved
 * block data carry.
 */
public enum ShopBlockMode {
    BUY("buy", "Buy"),
    SELL("sell", "Sell");

    private final String id;
    private final String displayName;

    ShopBlockMode(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Never null: anything but "buy" (in any letter case) is SELL, matching how the config screen
     * reads the mode, so old or damaged block data falls back to the safe selling mode.
     */
    public static ShopBlockMode fromId(String id) {
        return BUY.id.equalsIgnoreCase(id) ? BUY : SELL;
    }
}
