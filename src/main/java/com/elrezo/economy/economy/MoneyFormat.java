package com.elrezo.economy.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Money text without any host types, shared by server messages and client screens: compact
 * display (1.5k, 10m, 1b), exact display with thousands separators, and parsing of typed amounts
 * that accepts the same suffixes.
 */
public final class MoneyFormat {

    /**
     * How amounts are shown. Amounts at or above the threshold are shortened when compact display
     * is on, keeping at most maxDecimals decimals. Sent to clients inside the snapshots.
     */
    public record Style(boolean compactEnabled, long compactThreshold, int maxDecimals) {
        public static final Style DEFAULT = new Style(true, 10_000L, 2);
    }

    public enum Error {
        EMPTY,
        INVALID,
        NOT_WHOLE,
        OUT_OF_RANGE
    }

    public sealed interface ParseResult permits ParseResult.Ok, ParseResult.Err {
        record Ok(long value) implements ParseResult {
        }

        record Err(Error error, String input) implements ParseResult {
        }
    }

    /** Characters a money text field lets through: digits, separators and the unit suffixes. */
    public static final Predicate<String> FIELD_FILTER = text -> text.chars()
            .allMatch(c -> c >= '0' && c <= '9' || ".,_kKmMbBtT".indexOf(c) >= 0);

    private static final String SUFFIXES = "kmbt";
    private static final long[] UNITS = {1_000L, 1_000_000L, 1_000_000_000L, 1_000_000_000_000L};

    private MoneyFormat() {
    }

    public static String display(long amount, Style style) {
        if (amount < 0) {
            // Long.MIN_VALUE has no positive counterpart, so the magnitude goes through BigDecimal.
            return "-" + display(BigDecimal.valueOf(amount).negate(), style);
        }
        return display(BigDecimal.valueOf(amount), style);
    }

    /** Shop prices are fractional; they get the same style, with at most maxDecimals decimals. */
    public static String display(double amount, Style style) {
        return amount < 0 ? "-" + display(BigDecimal.valueOf(-amount), style) : display(BigDecimal.valueOf(amount), style);
    }

    private static String display(BigDecimal magnitude, Style style) {
        int decimals = Math.max(0, style.maxDecimals());
        if (style.compactEnabled() && magnitude.compareTo(BigDecimal.valueOf(style.compactThreshold())) >= 0) {
            for (int i = UNITS.length - 1; i >= 0; i--) {
                BigDecimal unit = BigDecimal.valueOf(UNITS[i]);
                if (magnitude.compareTo(unit) >= 0) {
                    // Rounded down, so a display never claims more than the exact amount (999,999
                    // is "999.99k", not "1000k").
                    return group(magnitude.divide(unit, decimals, RoundingMode.DOWN)) + SUFFIXES.charAt(i);
                }
            }
        }
        return group(magnitude.setScale(decimals, RoundingMode.DOWN));
    }

    /** The full amount with comma thousands separators, e.g. 1,234,567. */
    public static String exact(long amount) {
        return amount < 0 ? "-" + group(BigDecimal.valueOf(amount).negate()) : group(BigDecimal.valueOf(amount));
    }

    private static String group(BigDecimal value) {
        String plain = value.stripTrailingZeros().toPlainString();
        int dot = plain.indexOf('.');
        String whole = dot < 0 ? plain : plain.substring(0, dot);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            if (i > 0 && (whole.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(whole.charAt(i));
        }
        return dot < 0 ? out.toString() : out + plain.substring(dot);
    }

    /** Any whole non-negative amount, including 0; callers check their own lower bound. */
    public static ParseResult parse(String input) {
        return parse(input, 0L, Long.MAX_VALUE);
    }

    /**
     * Reads "250", "1,500", "1.5k", "2M" and the like. Separators are ignored, the suffix is
     * case-insensitive, and a decimal must come out whole after the suffix is applied.
     */
    public static ParseResult parse(String input, long minInclusive, long maxInclusive) {
        if (input == null || input.isBlank()) {
            return new ParseResult.Err(Error.EMPTY, input == null ? "" : input);
        }
        String text = input.strip().replace(",", "").replace("_", "").toLowerCase(Locale.ROOT);
        BigDecimal multiplier = BigDecimal.ONE;
        int suffix = text.isEmpty() ? -1 : SUFFIXES.indexOf(text.charAt(text.length() - 1));
        if (suffix >= 0) {
            multiplier = BigDecimal.valueOf(UNITS[suffix]);
            text = text.substring(0, text.length() - 1);
        }
        // Only digits with at most one decimal point; signs, exponents and spaces are rejected.
        if (!text.matches("\\d+(\\.\\d*)?|\\.\\d+")) {
            return new ParseResult.Err(Error.INVALID, input);
        }
        BigDecimal value = new BigDecimal(text).multiply(multiplier).stripTrailingZeros();
        if (value.scale() > 0) {
            return new ParseResult.Err(Error.NOT_WHOLE, input);
        }
        if (value.compareTo(BigDecimal.valueOf(minInclusive)) < 0 || value.compareTo(BigDecimal.valueOf(maxInclusive)) > 0) {
            return new ParseResult.Err(Error.OUT_OF_RANGE, input);
        }
        return new ParseResult.Ok(value.longValueExact());
    }

    /** The reason alone; MoneyArgument adds the bounds of the command to OUT_OF_RANGE. */
    public static String errorMessage(Error error, String input, String currencyName) {
        return switch (error) {
            case EMPTY -> "Enter an amount of " + currencyName + ".";
            case INVALID -> "'" + input + "' is not a valid amount of " + currencyName + ". Use e.g. 250, 1.5k or 2m.";
            case NOT_WHOLE -> "'" + input + "' is not a whole amount of " + currencyName + ".";
            case OUT_OF_RANGE -> "'" + input + "' is out of range.";
        };
    }
}
