package com.elrezo.economy.compat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Tag reads with a default, which this host version only offers as contains + get. */
public final class NbtCompat {
    private NbtCompat() {
    }

    /**
     * Any numeric tag reads as a long, since values re-read from JSON come back as the narrowest
     * type; a missing or non-numeric value gives the default.
     */
    public static long getLong(CompoundTag tag, String key, long defaultValue) {
        return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getLong(key) : defaultValue;
    }
}
