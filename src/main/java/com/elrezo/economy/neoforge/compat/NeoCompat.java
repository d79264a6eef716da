/*
 * Wraps two NeoForge registration steps: building a block entity type tied to a single block, and
 * adding the mod's items to creative tabs. registerCreativeEntries only adds a listener to the
 * given mod event bus, so it has to be called before the tabs are built.
 */
package com.elrezo.economy.neoforge.compat;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public final class NeoCompat {

    private NeoCompat() {
    }

    public static <T extends BlockEntity> BlockEntityType<T> createBlockEntityType(
            BiFunction<BlockPos, BlockState, T> factory,
            Block block
    ) {
        // The factory is adapted to the block entity constructor shape through a method reference,
        // and the valid-block set holds only the given block.
        return new BlockEntityType<>(factory::apply, Set.of(block));
    }

    public static void registerCreativeEntries(
            IEventBus modEventBus,
            Supplier<? extends Item> money,
            Supplier<? extends Item> tier1ShopBlock,
            Supplier<? extends Item> tier2ShopBlock
    ) {
        // The item suppliers are resolved inside the listener, when each tab's contents are built,
        // not when this method runs.
        modEventBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (CreativeModeTabs.FUNCTIONAL_BLOCKS.equals(event.getTabKey())) {
                event.accept(tier1ShopBlock.get());
                event.accept(tier2ShopBlock.get());
            } else if (CreativeModeTabs.INGREDIENTS.equals(event.getTabKey())) {
                event.accept(money.get());
            }
        });
    }
}
