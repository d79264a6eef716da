package com.elrezo.economy.compat;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * Read access to the small typed bits persistent storage needs.
 */
public interface TagReader {
    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    /**
     * Unlike the other getters, this one takes no default, so an absent key is handled by the
     * implementation.
     */
    UUID getUuid(String key);

    /** Fills {@code items} with the saved stacks. */
    void loadItems(NonNullList<ItemStack> items);
}
