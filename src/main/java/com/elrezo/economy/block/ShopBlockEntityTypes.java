/*
 * Holds the two shop block entity types behind suppliers, so shared code can look them up without
 * owning the registry objects. Registration code must call the setters before anything calls
 * tier1() or tier2(), because until then each getter throws IllegalStateException. The supplier is
 * asked again on each getter call, so the value is whatever it yields at that moment.
 */
package com.elrezo.economy.block;

import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ShopBlockEntityTypes {
    /**
     * Stays null until setTier1Supplier is called; tier1() checks this to tell unregistered from
     * registered.
     */
    private static Supplier<BlockEntityType<Tier1ShopBlockEntity>> tier1Supplier;
    private static Supplier<BlockEntityType<Tier2ShopBlockEntity>> tier2Supplier;

    private ShopBlockEntityTypes() {
    }

    public static void setTier1Supplier(Supplier<BlockEntityType<Tier1ShopBlockEntity>> supplier) {
        tier1Supplier = supplier;
    }

    public static void setTier2Supplier(Supplier<BlockEntityType<Tier2ShopBlockEntity>> supplier) {
        tier2Supplier = supplier;
    }

    public static BlockEntityType<Tier1ShopBlockEntity> tier1() {
        if (tier1Supplier == null) {
            throw new IllegalStateException("Tier 1 shop block entity type has not been registered.");
        }
        return tier1Supplier.get();
    }

    public static BlockEntityType<Tier2ShopBlockEntity> tier2() {
        if (tier2Supplier == null) {
            throw new IllegalStateException("Tier 2 shop block entity type has not been registered.");
        }
        return tier2Supplier.get();
    }
}
