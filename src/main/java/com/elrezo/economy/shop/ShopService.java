/*
 * Reads the admin shop's categories from every JSON file in one folder, checking each field's type
 * as it goes, and holds them in a map that reload replaces in one write. A category and each of
 * its items are parsed by separate methods over small typed readers, which return a fallback when
 * a key is absent or JSON null and throw an IOException naming the key when it has the wrong type.
 * Lookups by category and item id read the current map. Item-data templates need a running server,
 * so resolveTemplates is a separate pass over the loaded entries; reload never calls it, so it has
 * to run again after each reload. entryToJson writes an entry in the format parseItemEntry reads.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.compat.ItemDataCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Loads the admin shop from the JSON files in {@code <configDir>/shop/}. Each file holds a
 * {@code "categories"} array; a category has {@code id}, {@code name}, {@code icon}, optional
 * {@code dynamicPricing} overrides and an {@code items} array read by {@link #parseItemEntry}.
 * When the folder has no JSON file the shipped default shop is written there first.
 */
public class ShopService {
    /**
     * The leading slash makes Class.getResourceAsStream look this path up from the classpath root
     * rather than from this class's package.
     */
    private static final String DEFAULT_SHOP_RESOURCE = "/defaults/shop/default_shop.json";

    private final Path shopDir;
    /** Replaced whole on reload, so readers always see one complete set of categories. */
    private volatile Map<String, ShopCategory> categories = Map.of();

    /**
     * When the first load fails, the error is only logged, categories stays the empty Map.of() and
     * hasCategories returns false until a later reload succeeds.
     */
    public ShopService(Path configDir) {
        this.shopDir = configDir.resolve("shop");
        try {
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to load the shop: " + e.getMessage());
        }
    }

    /**
     * Files are read in name order and a bad file is logged and skipped. The first file to use a
     * category id keeps it.
     */
    public void reload() throws IOException {
        // Creating the folder first lets a fresh config directory be listed and seeded below
        // without a separate check.
        Files.createDirectories(shopDir);
        List<Path> files;
        try (Stream<Path> stream = Files.list(shopDir)) {
            // Every path sits in the same folder, so sorting the paths sorts by file name: a.json
            // is read before b.json, and that order decides which file keeps a duplicated category
            // id.
            files = stream.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        // The default shop is copied only when no JSON file exists at all, and then it is the only
        // file read on this pass.
        if (files.isEmpty()) {
            Path target = shopDir.resolve("default_shop.json");
            try (InputStream in = ShopService.class.getResourceAsStream(DEFAULT_SHOP_RESOURCE)) {
                if (in == null) {
                    throw new IOException("missing resource " + DEFAULT_SHOP_RESOURCE);
                }
                Files.copy(in, target);
            }
            files = List.of(target);
        }

        // Insertion order is kept, so getCategories lists categories by file order, then by their
        // order in each file's array.
        Map<String, ShopCategory> loaded = new LinkedHashMap<>();
        for (Path file : files) {
            try {
                // Any parse or type error in a file lands in the catch below, which ends that file
                // only. Categories it had already added before the bad one stay loaded.
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                JsonArray array = root.getAsJsonArray("categories");
                // A missing "categories" key gives null here and is reported with this message.
                if (array == null) {
                    throw new IOException("'categories' must be an array");
                }
                for (int i = 0; i < array.size(); i++) {
                    ShopCategory category = parseCategory(array.get(i).getAsJsonObject(), i, file);
                    // putIfAbsent returns the category already stored under the id. If a.json and
                    // b.json both define "tools", the one from a.json is kept and b.json's is
                    // logged and dropped.
                    if (loaded.putIfAbsent(category.getId(), category) != null) {
                        System.err.println("[MiguelEconomy] Shop file '" + file.getFileName()
                                + "' repeats category '" + category.getId() + "', skipping it.");
                    }
                }
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Failed to load shop file '" + file.getFileName() + "': " + e.getMessage());
            }
        }
        // One write to the volatile field publishes the whole new map, so a reader on another
        // thread sees either the old map or the new one.
        this.categories = loaded;
    }

    public List<ShopCategory> getCategories() {
        // The copy gives callers a fixed list that a later reload cannot change under them.
        return List.copyOf(categories.values());
    }

    /** Null for an unknown id. */
    public ShopCategory getCategory(String categoryId) {
        // A null id returns null without ever reaching the map.
        return categoryId == null ? null : categories.get(categoryId);
    }

    public boolean hasCategories() {
        return !categories.isEmpty();
    }

    /** Null when the category or the item in it is unknown. */
    public ShopEntry findEntry(String categoryId, String itemId) {
        ShopCategory category = getCategory(categoryId);
        return category == null ? null : findIn(category.getItems(), itemId);
    }

    /**
     * A linear scan that returns the first entry whose id matches. If an item appears twice in a
     * list, the later one is never found. A null itemId matches nothing.
     */
    static ShopEntry findIn(List<ShopEntry> entries, String itemId) {
        for (ShopEntry entry : entries) {
            if (entry.getItemId().equals(itemId)) {
                return entry;
            }
        }
        return null;
    }

    /** Builds the item-data templates, which need the running server's registries. */
    public void resolveTemplates(MinecraftServer server) {
        // Only the categories loaded at the moment of the call are resolved.
        for (ShopCategory category : categories.values()) {
            resolveEntryTemplates(category.getItems(), "Shop category '" + category.getId() + "'", server);
        }
    }

    /**
     * An entry whose components are invalid keeps selling the bare item rather than failing the
     * whole shop, and the problem is logged with the given context.
     */
    public static void resolveEntryTemplates(List<ShopEntry> entries, String context, MinecraftServer server) {
        for (ShopEntry entry : entries) {
            // Entries without item data are skipped, and nothing is set on them.
            if (!entry.hasItemData()) {
                continue;
            }
            try {
                // The stack is built from the item id and the stored components JSON, using the
                // server passed in for registry access.
                entry.resolveTemplate(ItemDataCompat.stackWithData(entry.getItemId(), entry.getItemDataJson(), server));
            } catch (IllegalArgumentException e) {
                // A null template marks the entry as selling the plain item.
                entry.resolveTemplate(null);
                System.err.println("[MiguelEconomy] " + context + " item '" + entry.getItemId() + "': " + e.getMessage());
            }
        }
    }

    private static ShopCategory parseCategory(JsonObject obj, int index, Path file) throws IOException {
        String context = "categories[" + index + "]";
        String id = string(obj, "id", null);
        // An id of only spaces is rejected just like a missing one.
        if (id == null || id.isBlank()) {
            throw new IOException(context + " needs an 'id'");
        }
        // A missing "items" key and an "items" value that is not an array both give the same
        // error.
        JsonArray array = obj.has("items") && obj.get("items").isJsonArray() ? obj.getAsJsonArray("items") : null;
        if (array == null) {
            throw new IOException(context + " field 'items' must be an array");
        }
        List<ShopEntry> items = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            // Each element has to be an object. The reported index points at the first bad
            // element.
            if (!array.get(i).isJsonObject()) {
                throw new IOException(context + " items[" + i + "] must be a JSON object");
            }
            items.add(parseItemEntry(array.get(i).getAsJsonObject(), i, file));
        }
        // The icon defaults to the first item, else to a chest.
        String iconId = string(obj, "icon", items.isEmpty() ? "minecraft:chest" : items.get(0).getItemId());
        // The icon is checked like an item id, so an unknown icon fails this category and ends the
        // rest of its file.
        ResourceLocation icon = itemId(iconId, context + " icon");
        // Override keys that are absent are passed on as null.
        JsonObject dp = overrides(obj);
        // Without a "name", the category's id is shown as its name.
        return new ShopCategory(id, string(obj, "name", id), icon.toString(), RegistryCompat.itemById(icon), items,
                intOrNull(dp, "saveEverySuccessfulTransactions"), longOrNull(dp, "decayHalfLifeMinutes"),
                doubleOrNull(dp, "minMultiplier"), doubleOrNull(dp, "maxMultiplier"),
                doubleOrNull(dp, "defaultPressureChange"), intOrNull(dp, "historyMaxSamples"),
                longOrNull(dp, "historyMinSampleIntervalMinutes"));
    }

    /**
     * Reads one shop item: {@code item} (required id), {@code name} (default: the item's name),
     * {@code buyPrice}/{@code sellPrice} (default 0), {@code quantity} per trade (default 1),
     * {@code canBuy}/{@code canSell} (default: that price is above 0), {@code dynamic} and
     * {@code pressureChange}, the optional {@code dynamicPricing} overrides and the item data under
     * {@code "components"}. NPC inline shops use the same format.
     */
    public static ShopEntry parseItemEntry(JsonObject obj, int index, Path file) throws IOException {
        // A null file leaves the file name out of error messages.
        String context = "items[" + index + "]" + (file == null ? "" : " in " + file.getFileName());
        String itemId = string(obj, "item", null);
        if (itemId == null) {
            throw new IOException(context + " needs an 'item'");
        }
        ResourceLocation id = itemId(itemId, context);
        Item item = RegistryCompat.itemById(id);
        double buyPrice = number(obj, "buyPrice", 0).doubleValue();
        double sellPrice = number(obj, "sellPrice", 0).doubleValue();
        // intValue truncates, so a quantity of 2.7 becomes 2, and 0.5 becomes 0 and is then
        // rejected below.
        int quantity = number(obj, "quantity", 1).intValue();
        // Zero prices are allowed, but with the defaults below they turn off that side of the
        // trade.
        if (buyPrice < 0 || sellPrice < 0 || quantity < 1) {
            throw new IOException(context + " needs prices of 0 or more and a quantity of at least 1");
        }
        JsonObject dp = overrides(obj);
        JsonElement data = obj.get(ItemDataCompat.DATA_KEY);
        // Components may be absent or JSON null, and then the entry carries no item data.
        if (data != null && !data.isJsonNull() && !data.isJsonObject()) {
            throw new IOException(context + " field '" + ItemDataCompat.DATA_KEY + "' must be a JSON object");
        }
        // The fallback name comes from a one-item stack's hover name. canBuy and canSell default
        // from the prices: buyPrice 0 with no "canBuy" means the entry cannot be bought. The item
        // data is stored as compact JSON text.
        return new ShopEntry(id.toString(), item, string(obj, "name", new ItemStack(item).getHoverName().getString()),
                buyPrice, sellPrice, quantity,
                bool(obj, "canBuy", buyPrice > 0), bool(obj, "canSell", sellPrice > 0),
                bool(obj, "dynamic", false), number(obj, "pressureChange", 0).doubleValue(), 0,
                intOrNull(dp, "saveEverySuccessfulTransactions"), longOrNull(dp, "decayHalfLifeMinutes"),
                doubleOrNull(dp, "minMultiplier"), doubleOrNull(dp, "maxMultiplier"),
                doubleOrNull(dp, "defaultPressureChange"), intOrNull(dp, "historyMaxSamples"),
                longOrNull(dp, "historyMinSampleIntervalMinutes"),
                data == null || data.isJsonNull() ? null : data.toString());
    }

    /** The form parseItemEntry reads back, with every flag and override written out. */
    public static JsonObject entryToJson(ShopEntry entry) {
        JsonObject obj = new JsonObject();
        obj.addProperty("item", entry.getItemId());
        obj.addProperty("name", entry.getDisplayName());
        obj.addProperty("buyPrice", entry.getBuyPrice());
        obj.addProperty("sellPrice", entry.getSellPrice());
        obj.addProperty("quantity", entry.getQuantity());
        // Writing both flags out keeps the price-based defaults from changing them when the entry
        // is read back.
        obj.addProperty("canBuy", entry.isCanBuy());
        obj.addProperty("canSell", entry.isCanSell());
        obj.addProperty("dynamic", entry.isDynamic());
        obj.addProperty("pressureChange", entry.getPressureChange());
        // Gson writes a null Number as JSON null, and number() reads JSON null as absent, so an
        // entry with no override reads back with none.
        JsonObject dp = new JsonObject();
        dp.addProperty("saveEverySuccessfulTransactions", entry.getDynamicPricingSaveEverySuccessfulTransactionsOverride());
        dp.addProperty("decayHalfLifeMinutes", entry.getDynamicPricingDecayHalfLifeMinutesOverride());
        dp.addProperty("minMultiplier", entry.getDynamicPricingMinMultiplierOverride());
        dp.addProperty("maxMultiplier", entry.getDynamicPricingMaxMultiplierOverride());
        dp.addProperty("defaultPressureChange", entry.getDynamicPricingDefaultPressureChangeOverride());
        dp.addProperty("historyMaxSamples", entry.getDynamicPricingHistoryMaxSamplesOverride());
        dp.addProperty("historyMinSampleIntervalMinutes", entry.getDynamicPricingHistoryMinSampleIntervalMinutesOverride());
        obj.add("dynamicPricing", dp);
        if (entry.hasItemData()) {
            // The stored text is parsed again so that the components come out as a nested object
            // and not as a quoted string.
            obj.add(ItemDataCompat.DATA_KEY, JsonParser.parseString(entry.getItemDataJson()));
        }
        return obj;
    }

    private static ResourceLocation itemId(String value, String context) throws IOException {
        ResourceLocation id;
        try {
            // Any parse error is turned into an IOException that gives the context and the raw
            // value.
            id = RegistryCompat.parse(value);
        } catch (Exception e) {
            throw new IOException(context + " has an invalid item id '" + value + "'");
        }
        // Air is in the registry but cannot be traded or shown.
        if (!RegistryCompat.hasItem(id) || "minecraft:air".equals(id.toString())) {
            throw new IOException(context + " names unknown item '" + value + "'");
        }
        return id;
    }

    /** The optional dynamicPricing object of a category or item; absent reads as no overrides. */
    private static JsonObject overrides(JsonObject obj) {
        JsonElement el = obj.get("dynamicPricing");
        // A dynamicPricing value that is not an object is treated the same as no overrides.
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject obj, String key, String fallback) throws IOException {
        JsonElement el = obj.get(key);
        // An absent key and an explicit JSON null both give the fallback.
        if (el == null || el.isJsonNull()) {
            return fallback;
        }
        // Numbers and booleans are rejected here. The value has to be a JSON string.
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    private static boolean bool(JsonObject obj, String key, boolean fallback) throws IOException {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            return fallback;
        }
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("'" + key + "' must be true or false");
        }
        return el.getAsBoolean();
    }

    private static Number number(JsonObject obj, String key, Number fallback) throws IOException {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            return fallback;
        }
        // A quoted number such as "5" fails this check, because Gson only reports a JSON number
        // literal as a number.
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        return el.getAsNumber();
    }

    private static Integer intOrNull(JsonObject obj, String key) throws IOException {
        Number n = number(obj, key, null);
        // With a null fallback, an absent key gives null. A present value is truncated, so 12.9
        // becomes 12.
        return n == null ? null : n.intValue();
    }

    private static Long longOrNull(JsonObject obj, String key) throws IOException {
        Number n = number(obj, key, null);
        // Read like intOrNull but as a long, which holds minute counts beyond the int range.
        return n == null ? null : n.longValue();
    }

    private static Double doubleOrNull(JsonObject obj, String key) throws IOException {
        Number n = number(obj, key, null);
        // Keeps the fraction, so a multiplier such as 0.75 passes through unchanged.
        return n == null ? null : n.doubleValue();
    }
}
