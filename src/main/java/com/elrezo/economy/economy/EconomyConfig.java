/*
 * Loads the economy settings from config.toml into a parsed TOML tree, first copying the bundled
 * defaults into the config folder when no file exists yet, and then answers typed lookups against
 * that tree. load is the only way to build an instance. Every public getter goes through one of
 * five private readers. Each reader returns its default when the key is absent or holds a value of
 * the wrong type, so a wrong-typed entry falls back quietly instead of failing.
 */
package com.elrezo.economy.economy;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Settings from config.toml in the mod's config folder (flat snake_case keys). The shipped
 * defaults/config.toml is copied there on first start. Each getter reads one key and carries its
 * own default, so an older file that lacks a newer key still works. To add a setting: one getter
 * here and one commented key in defaults/config.toml.
 */
public final class EconomyConfig {
    /**
     * The leading slash makes getResourceAsStream resolve this path from the classpath root rather
     * than relative to this class's package.
     */
    private static final String DEFAULTS = "/defaults/config.toml";

    /**
     * The tree is only read after construction, so a reload through EconomyService builds a new
     * instance instead of changing this one.
     */
    private final Config values;

    private EconomyConfig(Config values) {
        this.values = values;
    }

    /** A malformed file throws, so a typo never silently resets every setting to its default. */
    public static EconomyConfig load(Path configDir) throws IOException {
        // If the file appears between this check and the copy, Files.copy without REPLACE_EXISTING
        // throws FileAlreadyExistsException, which is an IOException, and the existing file is
        // left untouched.
        Path file = configDir.resolve("config.toml");
        if (!Files.exists(file)) {
            Files.createDirectories(configDir);
            try (InputStream in = EconomyConfig.class.getResourceAsStream(DEFAULTS)) {
                // Null means the defaults file is not on the classpath, and load throws instead of
                // going on with no file.
                if (in == null) {
                    throw new IOException("Missing bundled " + DEFAULTS);
                }
                Files.copy(in, file);
            }
        }
        // The TOML parser reports syntax errors as runtime exceptions. Wrapping them keeps every
        // load failure on the one checked IOException path that callers already handle.
        try (Reader reader = Files.newBufferedReader(file)) {
            return new EconomyConfig(new TomlParser().parse(reader));
        } catch (RuntimeException e) {
            throw new IOException("Invalid config.toml: " + e.getMessage(), e);
        }
    }

    private long number(String key, long defaultValue) {
        // Any Number is accepted, so a float such as 2.9 under an integer key is truncated by
        // longValue to 2.
        return values.get(key) instanceof Number n ? n.longValue() : defaultValue;
    }

    private int integer(String key, int defaultValue) {
        // The value is clamped to the int range before narrowing, so an oversized value saturates
        // instead of wrapping: 3000000000 becomes 2147483647, where a plain cast would give
        // -1294967296.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number(key, defaultValue)));
    }

    private double decimal(String key, double defaultValue) {
        // Integers are accepted here too, so writing 2 instead of 2.0 for a multiplier still reads
        // as 2.0.
        return values.get(key) instanceof Number n ? n.doubleValue() : defaultValue;
    }

    private boolean flag(String key, boolean defaultValue) {
        // Only a real TOML boolean counts, so a quoted "true" is a String and yields the default.
        return values.get(key) instanceof Boolean b ? b : defaultValue;
    }

    private String text(String key, String defaultValue) {
        // A number or boolean under a text key falls back to the default rather than being turned
        // into text.
        return values.get(key) instanceof String s ? s : defaultValue;
    }

    // Currency and balances
    public String getCurrencyName() { return text("currency_name", "coins"); }
    public String getCurrencySymbol() { return text("currency_symbol", "$"); }
    /**
     * This is read on every call, so after a reload the new amount applies to accounts opened
     * afterwards and to resets, while existing balances stay as they are.
     */
    public long getStartingBalance() { return number("starting_balance", 100L); }
    public boolean isMoneyCompactEnabled() { return flag("money_compact_enabled", true); }
    public long getMoneyCompactThreshold() { return number("money_compact_threshold", 10_000L); }
    public int getMoneyMaxDecimals() { return integer("money_max_decimals", 2); }

    // Death penalty
    public boolean isDeathPenaltyEnabled() { return flag("death_penalty_enabled", true); }
    /**
     * There is no range check here. applyDeathPenalty treats zero or below as off, and its
     * Math.min caps anything above 100 at the whole balance.
     */
    public int getDeathPenaltyPercent() { return integer("death_penalty_percent", 5); }

    // Daily reward
    public boolean isDailyEnabled() { return flag("daily_enabled", true); }
    public long getDailyReward() { return number("daily_reward", 100L); }
    public boolean isDailyStreakEnabled() { return flag("daily_streak_enabled", true); }
    public long getDailyStreakBonus() { return number("daily_streak_bonus", 25L); }
    public int getDailyStreakMaxDays() { return integer("daily_streak_max_days", 7); }

    // Payment requests
    public boolean isRequestCommandEnabled() { return flag("request_command_enabled", true); }
    public int getRequestTimeoutSeconds() { return integer("request_timeout_seconds", 120); }

    // Command switches (off: the feature is only reachable through its NPC)
    public boolean isShopCommandEnabled() { return flag("shop_command_enabled", true); }
    public boolean isMarketCommandEnabled() { return flag("market_command_enabled", true); }
    public boolean isOrdersCommandEnabled() { return flag("orders_command_enabled", true); }
    public boolean isMenuCommandEnabled() { return flag("menu_command_enabled", true); }
    /**
     * This is the only command switch in this group that defaults to off.
     */
    public boolean isNpcCommandsEnabled() { return flag("npc_commands_enabled", false); }

    // Shop dynamic pricing defaults (a shop category or item may override each one)
    public int getDynamicPricingSaveEverySuccessfulTransactions() { return integer("dynamic_pricing_save_every_successful_transactions", 10); }
    public long getDynamicPricingDecayHalfLifeMinutes() { return number("dynamic_pricing_decay_half_life_minutes", 60L); }
    public double getDynamicPricingMinMultiplier() { return decimal("dynamic_pricing_min_multiplier", 0.5D); }
    public double getDynamicPricingMaxMultiplier() { return decimal("dynamic_pricing_max_multiplier", 2.0D); }
    public double getDynamicPricingDefaultPressureChange() { return decimal("dynamic_pricing_default_pressure_change", 0.02D); }
    public int getDynamicPricingHistoryMaxSamples() { return integer("dynamic_pricing_history_max_samples", 48); }
    public long getDynamicPricingHistoryMinSampleIntervalMinutes() { return number("dynamic_pricing_history_min_sample_interval_minutes", 15L); }

    // Market
    public int getMarketListingExpirationDays() { return integer("market_listing_expiration_days", 7); }
    public int getMarketMaxListingsPerPlayer() { return integer("market_max_listings_per_player", 10); }
    public int getMarketMaxTotalListings() { return integer("market_max_total_listings", 500); }

    // Orders
    public boolean isOrdersEnabled() { return flag("orders_enabled", true); }
    public boolean isOrdersTaxEnabled() { return flag("orders_tax_enabled", true); }
    public int getOrdersCreationTaxPercent() { return integer("orders_creation_tax_percent", 2); }
    public int getOrdersTaxFreeListing() { return integer("orders_tax_free_listing", 2); }
    public int getOrdersMaxQuantityPerOrder() { return integer("orders_max_quantity_per_order", 10_000); }
    public long getOrdersMinPricePerItem() { return number("orders_min_price_per_item", 1L); }
    public long getOrdersMaxPricePerItem() { return number("orders_max_price_per_item", 1_000_000_000L); }
    public int getOrdersMaxConcurrentOrdersPerPlayer() { return integer("orders_max_concurrent_orders_per_player", 5); }
    public int getOrdersMaxTotalActiveOrders() { return integer("orders_max_total_active_orders", 200); }

    // Claims
    public boolean isClaimEnabled() { return flag("claim_enabled", false); }
    public long getClaimPrice() { return number("claim_price", 100L); }
    public long getClaimForceloadPrice() { return number("claim_forceload_price", 500L); }
    public int getClaimRefundPercent() { return integer("claim_refund_percent", 75); }

    // Dashboard (empty: not used)
    public String getDashboardUrl() { return text("dashboard_url", ""); }
}
