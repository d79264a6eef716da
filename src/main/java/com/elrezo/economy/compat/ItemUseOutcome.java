package com.elrezo.economy.compat;

/** Result of using an item, mapped onto the host's InteractionResult by CompatItem. */
public enum ItemUseOutcome {
    SUCCESS,
    CONSUME,
    FAIL
}
