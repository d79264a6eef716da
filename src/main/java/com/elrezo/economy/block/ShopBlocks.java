/*
 * Supplies the id strings and block properties for the two shop tiers, with a fresh Properties
 * built on every call.
 */
package com.elrezo.economy.block;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class ShopBlocks {
    public static final String TIER1_ID = "shop_block_tier1";
    public static final String TIER2_ID = "shop_block_tier2";

    private ShopBlocks() {
    }

    public static BlockBehaviour.Properties tier1Properties() {
        return BlockBehaviour.Properties.of()
                .strength(2.5F, 6.0F)
                .sound(SoundType.WOOD);
    }

    public static BlockBehaviour.Properties tier2Properties() {
        // strength takes hardness then explosion resistance, so tier 2 is 5.0 and 9.0 with metal
        // sounds, against tier 1's 2.5 and 6.0 with wood.
        return BlockBehaviour.Properties.of()
                .strength(5.0F, 9.0F)
                .sound(SoundType.METAL);
    }
}
