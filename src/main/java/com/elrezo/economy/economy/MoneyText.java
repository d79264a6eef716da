package com.elrezo.economy.economy;

import com.elrezo.economy.compat.ChatCompat;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Centralized money chat components.
 *
 * Amounts are shown in the configured money style; when that display differs
 * from the exact value, hovering shows the exact amount.
 */
public final class MoneyText {

    private MoneyText() {
    }

    /** Money component (balances, payments, change), with exact-value hover when needed. */
    public static MutableComponent of(EconomyService economy, long amount) {
        // Display and hover both use the unsigned amount here, so no sign appears.
        String symbol = economy.getConfig().getCurrencySymbol();
        return build(economy, symbol, amount, amount);
    }

    /** Signed money delta, prefixed with {@code +} or {@code -}. */
    public static MutableComponent signed(EconomyService economy, long amount) {
        // Zero gets no sign and goes through the plain path.
        if (amount == 0L) {
            return of(economy, 0L);
        }
        String sign = amount > 0L ? "+" : "-";
        // Negating Long.MIN_VALUE overflows back to itself, so it is clamped to Long.MAX_VALUE.
        // For example, -500 gives sign "-" and magnitude 500.
        long magnitude = amount > 0L ? amount : (amount == Long.MIN_VALUE ? Long.MAX_VALUE : -amount);
        String symbol = sign + economy.getConfig().getCurrencySymbol();
        // The hover keeps the original signed amount, while the visible text shows sign plus
        // magnitude.
        return build(economy, symbol, magnitude, amount);
    }

    /** Plain text, no component — for scoreboards, names, and console. */
    public static String plain(EconomyService economy, long amount) {
        return economy.formatCurrencyBalance(amount);
    }

    private static MutableComponent build(EconomyService economy, String symbol, long magnitude, long hoverAmount) {
        String display = MoneyFormat.display(magnitude, economy.moneyStyle());
        MutableComponent component = Component.literal(symbol + display);

        String exact = MoneyFormat.exact(magnitude);
        // Hover is attached only when the styled display differs from the exact text.
        if (!display.equals(exact)) {
            Component hover = Component.literal(MoneyFormat.exact(hoverAmount) + " " + economy.getConfig().getCurrencyName());
            component.withStyle(style -> style.withHoverEvent(ChatCompat.showText(hover)));
        }
        return component;
    }
}
