/*
 * Adapts the game's item hooks to a smaller subclass API. Subclasses implement handleUse,
 * returning an ItemUseOutcome that use translates into the game's InteractionResult. They may also
 * override appendTooltip, which gets a sink that appends lines to the hover tooltip.
 */
package com.elrezo.economy.compat;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public abstract class CompatItem extends Item {
    protected CompatItem(Properties properties) {
        super(properties);
    }

    protected abstract ItemUseOutcome handleUse(Level world, Player user, InteractionHand hand);

    protected void appendTooltip(ItemStack stack, Consumer<Component> output) {
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        // The switch expression has no default, so a new ItemUseOutcome constant will not compile
        // until it is mapped here.
        return switch (handleUse(world, user, hand)) {
            case SUCCESS -> InteractionResult.SUCCESS;
            case CONSUME -> InteractionResult.CONSUME;
            case FAIL -> InteractionResult.FAIL;
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag type) {
        // The tooltip context and flag are dropped; subclasses see only the stack and a callback
        // that adds each line to the end of the list.
        appendTooltip(stack, tooltip::add);
    }
}
