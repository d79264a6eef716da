package com.elrezo.economy.compat;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** Write access to the small typed bits persistent storage needs. */
public interface TagWriter {
    /**
     * A value should be read back through TagReader using the same key and matching type.
     */
    void putString(String key, String value);

    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putUuid(String key, UUID value);

    /** Saves {@code items}. */
    void saveItems(NonNullList<ItemStack> items);
}
