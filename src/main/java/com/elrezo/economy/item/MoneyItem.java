/*
 * Defines a redeemable money item whose value is stored as a long under "value" in the stack's
 * custom data. create() builds stacks carrying a value, and getValue reads it back, giving 0 when
 * it is absent. On the server, handleUse passes that value to the economy service and shrinks the
 * stack by one only after the service reports success. Tooltips use the economy's formatting once
 * the mod is initialized and fall back to the default money style before that.
 */
package com.elrezo.economy.item;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.CompatItem;
import com.elrezo.economy.compat.ItemUseOutcome;
import com.elrezo.economy.compat.NbtCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyFormat;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Money item that can be redeemed by right-clicking.
 * Stores its value in the item's custom data.
 */
public class MoneyItem extends CompatItem {

    public static final String VALUE_KEY = "value";

    // Set when the item is registered; create() requires it.
    public static Item INSTANCE;

    public MoneyItem(Properties properties) {
        super(properties);
    }

    @Override
    protected ItemUseOutcome handleUse(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // On the client this only reports success; the balance change and the stack consumption
        // happen on the server side alone.
        if (level.isClientSide()) {
            return ItemUseOutcome.SUCCESS;
        }

        // Reached only on the server side, where the player is expected to be a ServerPlayer.
        ServerPlayer serverPlayer = (ServerPlayer) player;
        long value = getValue(stack);

        // Stacks without custom data or without the key read as 0, so a stack made by create(0) is
        // refused here and never redeemed.
        if (value <= 0) {
            serverPlayer.sendSystemMessage(Component.literal("This money item has no value."), false);
            return ItemUseOutcome.FAIL;
        }

        // Redeem: add balance to player
        EconomyService service = MiguelEconomy.getEconomyService();
        EconomyService.EconomyResult result = service.redeemMoneyItem(
            serverPlayer.getUUID(),
            serverPlayer.getName().getString(),
            value
        );

        // On failure the stack is left untouched and the service's own message is shown, so
        // nothing is consumed without a credited balance.
        if (!result.isSuccess()) {
            serverPlayer.sendSystemMessage(Component.literal(result.getMessage()), false);
            return ItemUseOutcome.FAIL;
        }

        // Consume the item
        stack.shrink(1);

        serverPlayer.sendSystemMessage(Component.literal("Redeemed " + service.formatCurrencyBalance(value) + "."), false);
        return ItemUseOutcome.CONSUME;
    }

    @Override
    protected void appendTooltip(ItemStack stack, Consumer<Component> tooltip) {
        long value = getValue(stack);
        // Valueless stacks get no tooltip line at all.
        if (value > 0) {
            tooltip.accept(Component.literal("Value: " + formatValue(value)).withStyle(ChatFormatting.GOLD));
        }
    }

    /** Uses the economy's formatting when available, otherwise the default money style. */
    private static String formatValue(long value) {
        // Avoids asking for the economy service before the mod has been initialized.
        if (MiguelEconomy.isInitialized()) {
            return MiguelEconomy.getEconomyService().formatCurrencyBalance(value);
        }
        return MoneyFormat.display(value, MoneyFormat.Style.DEFAULT);
    }

    public static long getValue(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return 0L;
        }
        CompoundTag tag = data.copyTag();
        // A missing key falls back to 0L, which callers treat as "no value".
        return NbtCompat.getLong(tag, VALUE_KEY, 0L);
    }

    public static ItemStack create(long value) {
        if (INSTANCE == null) {
            throw new IllegalStateException("MoneyItem.INSTANCE is not set. Has the item been registered?");
        }

        ItemStack stack = new ItemStack(INSTANCE);
        // Non-positive values leave the stack without custom data; for example, create(-5) yields
        // a plain item whose getValue returns 0.
        if (value > 0) {
            CompoundTag tag = new CompoundTag();
            tag.putLong(VALUE_KEY, value);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }
}
