package com.elrezo.economy.shop;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Dynamic shop prices. Each dynamic entry has a pressure: a buy adds the entry's pressure change,
 * a sell takes it away, and the price is the base price times (1 + pressure), clamped between the
 * min and max multipliers. Pressure halves every half-life, worked out from the time of the last
 * change. The pressure and a price history per entry are kept in {@code data/shop_prices.json}.
 * Every setting resolves from the entry, then its category, then config.toml.
 */
public class ShopPriceService {
    private final Path file;
    private final EconomyService economyService;
    /** Keyed by category id and item id. */
    private final Map<String, PriceState> states = new HashMap<>();
    private int unsavedTransactions;

    public ShopPriceService(Path configDir, EconomyService economyService) {
        this.file = configDir.resolve("data").resolve("shop_prices.json");
        this.economyService = economyService;
        try {
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to load shop prices: " + e.getMessage());
        }
    }

    /** Current per-trade prices; fixed entries keep their listed prices. */
    public synchronized DynamicPrices getPrices(String categoryId, ShopEntry entry) {
        if (!entry.isDynamic()) {
            // Whole money units, cut the same way the client cuts the price it sends back.
            return new DynamicPrices((long) entry.getBuyPrice(), (long) entry.getSellPrice());
        }
        double multiplier = multiplier(categoryId, entry, currentPressure(categoryId, entry, System.currentTimeMillis()));
        return new DynamicPrices(scale(entry.getBuyPrice(), multiplier), scale(entry.getSellPrice(), multiplier));
    }

    /** The stored samples followed by one for the current prices, so the graph ends at "now". */
    public synchronized PriceHistory getPriceHistory(String categoryId, ShopEntry entry) {
        DynamicPrices current = getPrices(categoryId, entry);
        PriceState state = states.get(key(categoryId, entry));
        List<PriceHistorySample> samples = new ArrayList<>(state == null ? List.of() : state.history);
        samples.add(new PriceHistorySample(System.currentTimeMillis(), current.buyPrice(), current.sellPrice()));
        return new PriceHistory(entry.isCanBuy(), entry.isCanSell(), current.buyPrice(), current.sellPrice(), samples);
    }

    /**
     * Prices tradeCount trades one after another without changing anything: each trade is priced
     * at the pressure the previous ones left.
     */
    public synchronized TransactionPrices quote(String categoryId, ShopEntry entry, int tradeCount, boolean buy) {
        long now = System.currentTimeMillis();
        double pressure = entry.isDynamic() ? currentPressure(categoryId, entry, now) : 0.0D;
        double base = buy ? entry.getBuyPrice() : entry.getSellPrice();
        long first = 0;
        long price = 0;
        long total = 0;
        for (int i = 0; i < tradeCount; i++) {
            price = entry.isDynamic() ? scale(base, multiplier(categoryId, entry, pressure)) : (long) base;
            if (i == 0) {
                first = price;
            }
            total = Math.addExact(total, price);
            pressure = step(categoryId, entry, pressure, buy);
        }
        return new TransactionPrices(first, price, total);
    }

    /**
     * Applies completed trades: records a history sample, steps the pressure once per trade and
     * saves once enough successful transactions have gone unsaved.
     */
    public synchronized void recordTrades(String categoryId, ShopEntry entry, int tradeCount, boolean buy) {
        if (!entry.isDynamic()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Each point is the price that held just before a trade, at most one per interval; the
        // history reply adds the current price, so the graph shows where trading moved it.
        DynamicPrices before = getPrices(categoryId, entry);
        PriceState state = states.computeIfAbsent(key(categoryId, entry), k -> new PriceState());
        List<PriceHistorySample> history = state.history;
        long minIntervalMillis = setting(categoryId, entry, ShopEntry::getDynamicPricingHistoryMinSampleIntervalMinutesOverride,
                ShopCategory::getDynamicPricingHistoryMinSampleIntervalMinutesOverride, config().getDynamicPricingHistoryMinSampleIntervalMinutes()) * 60_000L;
        if (history.isEmpty() || now - history.get(history.size() - 1).timestampMillis() >= minIntervalMillis) {
            history.add(new PriceHistorySample(now, before.buyPrice(), before.sellPrice()));
        }
        int maxSamples = setting(categoryId, entry, ShopEntry::getDynamicPricingHistoryMaxSamplesOverride,
                ShopCategory::getDynamicPricingHistoryMaxSamplesOverride, config().getDynamicPricingHistoryMaxSamples());
        while (history.size() > Math.max(0, maxSamples)) {
            history.remove(0);
        }

        double pressure = currentPressure(categoryId, entry, now);
        for (int i = 0; i < tradeCount; i++) {
            pressure = step(categoryId, entry, pressure, buy);
        }
        state.pressure = pressure;
        state.updatedAtMillis = now;

        unsavedTransactions++;
        int saveEvery = setting(categoryId, entry, ShopEntry::getDynamicPricingSaveEverySuccessfulTransactionsOverride,
                ShopCategory::getDynamicPricingSaveEverySuccessfulTransactionsOverride, config().getDynamicPricingSaveEverySuccessfulTransactions());
        if (unsavedTransactions >= Math.max(1, saveEvery)) {
            saveQuietly();
        }
    }

    public synchronized void saveIfDirty() throws IOException {
        if (unsavedTransactions > 0) {
            save();
        }
    }

    /** For shutdown, where a failed save can only be reported. */
    public synchronized void saveQuietly() {
        try {
            saveIfDirty();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save shop prices: " + e.getMessage());
        }
    }

    /** Rereads the saved state; callers save pending changes first (see /eco reload). */
    public synchronized void reload() throws IOException {
        states.clear();
        unsavedTransactions = 0;
        if (!Files.exists(file)) {
            return;
        }
        String json = Files.readString(file);
        try {
            readState(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException e) {
            // A damaged file starts prices afresh instead of stopping the whole mod.
            states.clear();
            throw new IOException("shop_prices.json is damaged: " + e.getMessage());
        }
    }

    private void readState(JsonObject root) {
        for (Map.Entry<String, JsonElement> category : root.entrySet()) {
            for (Map.Entry<String, JsonElement> item : category.getValue().getAsJsonObject().entrySet()) {
                JsonObject obj = item.getValue().getAsJsonObject();
                PriceState state = new PriceState();
                state.pressure = obj.get("pressure").getAsDouble();
                state.updatedAtMillis = obj.get("updatedAt").getAsLong();
                for (JsonElement sample : obj.getAsJsonArray("history")) {
                    JsonArray values = sample.getAsJsonArray();
                    state.history.add(new PriceHistorySample(values.get(0).getAsLong(), values.get(1).getAsLong(), values.get(2).getAsLong()));
                }
                states.put(category.getKey() + "\n" + item.getKey(), state);
            }
        }
    }

    private void save() throws IOException {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, PriceState> entry : states.entrySet()) {
            String[] ids = entry.getKey().split("\n", 2);
            JsonObject obj = new JsonObject();
            obj.addProperty("pressure", entry.getValue().pressure);
            obj.addProperty("updatedAt", entry.getValue().updatedAtMillis);
            JsonArray history = new JsonArray();
            for (PriceHistorySample sample : entry.getValue().history) {
                JsonArray values = new JsonArray();
                values.add(sample.timestampMillis());
                values.add(sample.buyPrice());
                values.add(sample.sellPrice());
                history.add(values);
            }
            obj.add("history", history);
            if (!root.has(ids[0])) {
                root.add(ids[0], new JsonObject());
            }
            root.getAsJsonObject(ids[0]).add(ids[1], obj);
        }
        AtomicFiles.writeString(file, root.toString());
        unsavedTransactions = 0;
    }

    /** The stored pressure, decayed by the half-life for the time since it last changed. */
    private double currentPressure(String categoryId, ShopEntry entry, long now) {
        PriceState state = states.get(key(categoryId, entry));
        if (state == null) {
            return 0.0D;
        }
        long halfLifeMinutes = setting(categoryId, entry, ShopEntry::getDynamicPricingDecayHalfLifeMinutesOverride,
                ShopCategory::getDynamicPricingDecayHalfLifeMinutesOverride, config().getDynamicPricingDecayHalfLifeMinutes());
        if (halfLifeMinutes <= 0) {
            return state.pressure;
        }
        double elapsedHalfLives = Math.max(0L, now - state.updatedAtMillis) / (halfLifeMinutes * 60_000.0D);
        return state.pressure * Math.pow(0.5D, elapsedHalfLives);
    }

    /**
     * One trade's step. The pressure is held inside the multiplier bounds, so pressure built up at
     * a bound does not have to decay away before the price can move back.
     */
    private double step(String categoryId, ShopEntry entry, double pressure, boolean buy) {
        double change = entry.getPressureChange() > 0 ? entry.getPressureChange()
                : setting(categoryId, entry, ShopEntry::getDynamicPricingDefaultPressureChangeOverride,
                ShopCategory::getDynamicPricingDefaultPressureChangeOverride, config().getDynamicPricingDefaultPressureChange());
        double next = buy ? pressure + change : pressure - change;
        return Math.max(minMultiplier(categoryId, entry) - 1.0D, Math.min(maxMultiplier(categoryId, entry) - 1.0D, next));
    }

    private double multiplier(String categoryId, ShopEntry entry, double pressure) {
        return Math.max(minMultiplier(categoryId, entry), Math.min(maxMultiplier(categoryId, entry), 1.0D + pressure));
    }

    private double minMultiplier(String categoryId, ShopEntry entry) {
        return setting(categoryId, entry, ShopEntry::getDynamicPricingMinMultiplierOverride,
                ShopCategory::getDynamicPricingMinMultiplierOverride, config().getDynamicPricingMinMultiplier());
    }

    private double maxMultiplier(String categoryId, ShopEntry entry) {
        return setting(categoryId, entry, ShopEntry::getDynamicPricingMaxMultiplierOverride,
                ShopCategory::getDynamicPricingMaxMultiplierOverride, config().getDynamicPricingMaxMultiplier());
    }

    /** The entry's override, else its category's, else the config.toml default. */
    private static <T> T setting(String categoryId, ShopEntry entry, Function<ShopEntry, T> fromEntry,
                                 Function<ShopCategory, T> fromCategory, T fallback) {
        T value = fromEntry.apply(entry);
        if (value != null) {
            return value;
        }
        ShopCategory category = MiguelEconomy.getShopService().getCategory(categoryId);
        value = category == null ? null : fromCategory.apply(category);
        return value != null ? value : fallback;
    }

    private EconomyConfig config() {
        return economyService.getConfig();
    }

    private static long scale(double basePrice, double multiplier) {
        return Math.max(0L, Math.round(basePrice * multiplier));
    }

    private static String key(String categoryId, ShopEntry entry) {
        return categoryId + "\n" + entry.getItemId();
    }

    private static final class PriceState {
        private double pressure;
        private long updatedAtMillis;
        private final List<PriceHistorySample> history = new ArrayList<>();
    }

    /** Per-trade prices in whole money units. */
    public record DynamicPrices(long buyPrice, long sellPrice) {
    }

    /** One point of the price graph. */
    public record PriceHistorySample(long timestampMillis, long buyPrice, long sellPrice) {
    }

    public record PriceHistory(boolean canBuy, boolean canSell, long currentBuyPrice, long currentSellPrice,
                               List<PriceHistorySample> samples) {
    }

    /** The first and last trade's price of a multi-trade deal and what all trades cost together. */
    public record TransactionPrices(long firstPrice, long lastPrice, long totalPrice) {
    }
}
