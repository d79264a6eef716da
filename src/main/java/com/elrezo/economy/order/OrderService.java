/*
 * Keeps the board of player buy orders in memory, keyed by order id, and mirrors it to a
 * pretty-printed JSON file in the config directory's data folder. initialize sets the path first.
 * After that, each query calls ensureLoaded, which parses the file once through reload and decodes
 * each item against the running server's registries. addOrder and removeOrder change the map, set
 * the dirty flag and write the whole board through saveIfDirty, putting the map back if the write
 * throws. The loading, query and saving methods are synchronized on the service, so the map, both
 * flags and the file writes share one lock.
 */
package com.elrezo.economy.order;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.util.AtomicFiles;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

public class OrderService {
    /**
     * Written as the file's "version" property; reload does not read it back.
     */
    private static final int VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Insertion order is kept, so a save writes orders in the order they were loaded or added.
     */
    private final Map<String, PlayerOrder> orders = new LinkedHashMap<>();
    /**
     * Null until initialize runs; reload and saveIfDirty then act as if there is no file.
     */
    private Path ordersFile;
    /**
     * Set once a read has been attempted, so later queries skip the file; cleared only when
     * parsing fails.
     */
    private boolean loaded;
    /**
     * Set whenever the map differs from the file; cleared only after a full write returns.
     */
    private boolean dirty;

    /**
     * Only the path is set here; the file is first read on the first call that needs orders.
     */
    public void initialize(Path modConfigDir) {
        this.ordersFile = modConfigDir.resolve("data").resolve("player_orders.json");
    }

    public synchronized void ensureLoaded(MinecraftServer server) throws IOException {
        if (!loaded) reload(server);
    }

    /**
     * loaded is set before reading and cleared again if the file cannot be parsed, so the board
     * stays empty, ensureLoaded retries, and no save overwrites the file meanwhile.
     */
    public synchronized void reload(MinecraftServer server) throws IOException {
        orders.clear();
        dirty = false;
        loaded = true;

        // A missing file leaves an empty board that counts as loaded, and the first save creates
        // the file.
        if (ordersFile == null || !Files.exists(ordersFile)) return;

        JsonObject root;
        try {
            // A root that is not a JSON object also lands in the catch, because getAsJsonObject
            // throws for it.
            root = JsonParser.parseString(Files.readString(ordersFile)).getAsJsonObject();
        } catch (Exception e) {
            loaded = false;
            throw new IOException("Invalid player_orders.json: " + e.getMessage());
        }
        // A root without an "orders" array counts as a loaded, empty board.
        if (!root.has("orders") || !root.get("orders").isJsonArray()) return;

        // Registry-aware ops let ItemStack.CODEC resolve item ids and components against the
        // server's registries.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        for (JsonElement element : root.getAsJsonArray("orders")) {
            if (!element.isJsonObject()) continue;
            try {
                PlayerOrder order = readOrder(element.getAsJsonObject(), ops);
                // When ids repeat, the first entry is kept and later ones are dropped.
                if (order != null && !orders.containsKey(order.getId())) {
                    orders.put(order.getId(), order);
                }
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Skipping invalid player order: " + e.getMessage());
            }
        }
    }

    /**
     * Returns null for entries that parse but break a range rule, have no item, or have nothing
     * left to fill or hand over. It throws for entries that cannot be parsed at all.
     */
    private static PlayerOrder readOrder(JsonObject obj, RegistryOps<JsonElement> ops) {
        String id = getString(obj, "id");
        UUID buyerUuid = UUID.fromString(getString(obj, "buyerUuid"));
        String buyerName = getString(obj, "buyerName");
        long pricePerItem = obj.get("pricePerItem").getAsLong();
        int originalQuantity = obj.get("originalQuantity").getAsInt();
        int remainingQuantity = obj.get("remainingQuantity").getAsInt();
        int storedQuantity = obj.get("storedQuantity").getAsInt();
        // A missing tax is read as 0, and a negative tax is raised to 0.
        long creationTaxAmount = obj.has("creationTaxAmount") ? Math.max(0L, obj.get("creationTaxAmount").getAsLong()) : 0L;
        boolean cancelled = obj.has("cancelled") && obj.get("cancelled").getAsBoolean();
        Instant createdAt = Instant.parse(getString(obj, "createdAt"));

        // A cancelled order keeps its stored units but wants no more. For example, cancelled with
        // remaining 5 and stored 2 becomes remaining 0 and stored 2, so it is kept. With stored 0,
        // shouldRemove at the end drops it.
        if (cancelled && remainingQuantity > 0) {
            remainingQuantity = 0;
        }

        // Both quantities must lie in 0..originalQuantity, and the price and original quantity
        // must be positive. The blank checks also catch missing id or buyerName fields, since
        // getString maps them to an empty string.
        if (id.isBlank() || buyerName.isBlank()
                || pricePerItem <= 0L
                || originalQuantity <= 0
                || remainingQuantity < 0
                || storedQuantity < 0
                || remainingQuantity > originalQuantity
                || storedQuantity > originalQuantity
                || !obj.has("item")) {
            return null;
        }

        // resultOrPartial logs decode problems and may still return a partially decoded stack.
        Optional<ItemStack> stack = ItemStack.CODEC.parse(ops, obj.get("item"))
                .resultOrPartial(message -> System.err.println("[MiguelEconomy] Failed to decode order item: " + message));
        if (stack.isEmpty() || stack.get().isEmpty()) return null;

        // The template describes a single unit; how many units are wanted is held in the quantity
        // fields.
        ItemStack template = stack.get().copy();
        template.setCount(1);

        PlayerOrder order = new PlayerOrder(id, buyerUuid, buyerName, template, pricePerItem,
                originalQuantity, remainingQuantity, storedQuantity, creationTaxAmount, createdAt, cancelled);
        // Orders fully filled and collected are dropped on load, so they disappear from the file
        // at the next save.
        return order.shouldRemove() ? null : order;
    }

    private static String getString(JsonObject obj, String key) {
        // Missing and JSON-null keys both yield an empty string rather than null.
        return (obj.has(key) && !obj.get(key).isJsonNull()) ? obj.get(key).getAsString() : "";
    }

    /**
     * Returns every order still wanting units, plus the player's own orders that hold delivered
     * units waiting to be collected. The list is new, but its elements are the live order objects.
     */
    public synchronized List<PlayerOrder> getOrdersForSnapshot(MinecraftServer server, UUID playerId) throws IOException {
        ensureLoaded(server);
        List<PlayerOrder> result = new ArrayList<>();
        for (PlayerOrder order : orders.values()) {
            if (order.getRemainingQuantity() > 0 || (order.getBuyerUuid().equals(playerId) && order.getStoredQuantity() > 0)) {
                result.add(order);
            }
        }
        // Reversed so the newest orders come first.
        result.sort(Comparator.comparing(PlayerOrder::getCreatedAt).reversed());
        return result;
    }

    public synchronized PlayerOrder getOrder(MinecraftServer server, String orderId) throws IOException {
        ensureLoaded(server);
        // Null when no order has this id.
        return orders.get(orderId);
    }

    public synchronized int countActiveOrders(MinecraftServer server) throws IOException {
        ensureLoaded(server);
        return countActiveOrdersNoLoad();
    }

    public synchronized int countActiveOrdersForBuyer(MinecraftServer server, UUID buyerUuid) throws IOException {
        ensureLoaded(server);
        return countActiveOrdersForBuyerNoLoad(buyerUuid);
    }

    /**
     * Checks run in order: id collision, then the board-wide cap, then the buyer's cap. All caps
     * count only orders with remaining units. For example, with maxOrdersPerPlayer 3, a buyer with
     * 3 open orders is refused, while orders holding only stored units do not count. Load or save
     * errors come back as a failed result rather than being thrown.
     */
    public synchronized AddOrderResult addOrder(MinecraftServer server, PlayerOrder order, int maxOrdersPerPlayer, int maxTotalOrders) {
        try {
            ensureLoaded(server);
            if (orders.containsKey(order.getId())) return AddOrderResult.fail("Order id collision. Please try again.");
            if (countActiveOrdersNoLoad() >= maxTotalOrders) return AddOrderResult.fail("The orders board is full. Try again later.");
            if (countActiveOrdersForBuyerNoLoad(order.getBuyerUuid()) >= maxOrdersPerPlayer) {
                return AddOrderResult.fail("You have reached the active order limit of " + maxOrdersPerPlayer + ".");
            }

            orders.put(order.getId(), order);
            // The earlier flag is remembered so a rollback does not hide unsaved changes made
            // before this order.
            boolean wasDirty = dirty;
            dirty = true;
            try {
                saveIfDirty(server);
            } catch (IOException e) {
                // Roll back this order, which the file never received. Changes still unsaved from
                // before stay dirty.
                orders.remove(order.getId());
                dirty = wasDirty;
                throw e;
            }
            return AddOrderResult.ok();
        } catch (IOException e) {
            return AddOrderResult.fail("Failed to save order: " + e.getMessage());
        }
    }

    /**
     * Forces a full write even when nothing set the dirty flag, for example after order fields
     * changed through PlayerOrder setters.
     */
    public synchronized void saveNow(MinecraftServer server) throws IOException {
        dirty = true;
        saveIfDirty(server);
    }

    public synchronized void removeOrder(MinecraftServer server, String orderId) throws IOException {
        ensureLoaded(server);
        PlayerOrder removed = orders.remove(orderId);
        // An unknown id changes nothing and writes nothing.
        if (removed == null) return;
        dirty = true;
        try {
            saveIfDirty(server);
        } catch (IOException e) {
            // The order is put back, but at the end of the map's insertion order. dirty stays set
            // so a later save retries.
            orders.put(orderId, removed);
            dirty = true;
            throw e;
        }
    }

    /**
     * Active means remaining units above zero. Cancelled or filled orders that still hold stored
     * units are not counted.
     */
    private int countActiveOrdersNoLoad() {
        int count = 0;
        for (PlayerOrder order : orders.values()) {
            if (order.isActive()) count++;
        }
        return count;
    }

    private int countActiveOrdersForBuyerNoLoad(UUID buyerUuid) {
        int count = 0;
        for (PlayerOrder order : orders.values()) {
            if (order.isActive() && order.getBuyerUuid().equals(buyerUuid)) count++;
        }
        return count;
    }

    /**
     * The whole board is rebuilt from the map and written on every save; no partial update is
     * made.
     */
    public synchronized void saveIfDirty(MinecraftServer server) throws IOException {
        // With no path set, nothing is written and dirty stays set.
        if (!dirty || ordersFile == null) return;
        // The data folder may not exist yet on first save.
        Files.createDirectories(ordersFile.getParent());

        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonArray array = new JsonArray();

        for (PlayerOrder order : orders.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", order.getId());
            obj.addProperty("buyerUuid", order.getBuyerUuid().toString());
            obj.addProperty("buyerName", order.getBuyerName());
            obj.addProperty("pricePerItem", order.getPricePerItem());
            obj.addProperty("originalQuantity", order.getOriginalQuantity());
            obj.addProperty("remainingQuantity", order.getRemainingQuantity());
            obj.addProperty("storedQuantity", order.getStoredQuantity());
            obj.addProperty("creationTaxAmount", order.getCreationTaxAmount());
            obj.addProperty("cancelled", order.isCancelled());
            obj.addProperty("createdAt", order.getCreatedAt().toString());
            Optional<JsonElement> itemJson = ItemStack.CODEC.encodeStart(ops, order.getRequestedItemTemplate())
                    .resultOrPartial(message -> System.err.println("[MiguelEconomy] Failed to encode order item: " + message));
            // One item that cannot be encoded aborts the whole save before anything is written, so
            // the file is unchanged and dirty stays set.
            if (itemJson.isEmpty()) {
                throw new IOException("Failed to encode item for order " + order.getId());
            }
            obj.add("item", itemJson.get());
            array.add(obj);
        }

        root.add("orders", array);
        AtomicFiles.writeString(ordersFile, GSON.toJson(root));
        // Cleared only after the write returns, so a failed write leaves the board marked for
        // retry.
        dirty = false;
    }

    /**
     * Logs instead of throwing; since dirty stays set, the next save call retries.
     */
    public synchronized void saveQuietly(MinecraftServer server) {
        try {
            saveIfDirty(server);
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save player orders: " + e.getMessage());
        }
    }

    /**
     * On success the message is empty; on failure it holds a player-facing reason.
     */
    public record AddOrderResult(boolean successful, String message) {
        public static AddOrderResult ok() {
            return new AddOrderResult(true, "");
        }

        public static AddOrderResult fail(String message) {
            return new AddOrderResult(false, message);
        }
    }
}
