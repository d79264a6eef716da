package com.elrezo.economy.market;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.util.AtomicFiles;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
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

/**
 * In-memory market keyed by listing id, persisted to one JSON file the way OrderService keeps
 * orders. Every public method holds this object's lock, and every change is written at once; a
 * failed write puts memory back as it was and throws. Reads that take the expiration days first
 * turn ACTIVE listings older than that into EXPIRED ones.
 */
public class MarketService {
    private static final int VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Map<String, MarketListing> listings = new LinkedHashMap<>();
    private final Path listingsFile;
    private boolean loaded;
    private boolean dirty;

    public MarketService(Path configDir) {
        this.listingsFile = configDir.resolve("data").resolve("market_listings.json");
    }

    private void ensureLoaded(MinecraftServer server) throws IOException {
        if (!loaded) reload(server);
    }

    /**
     * loaded is set before reading and cleared again if the file cannot be parsed, as in
     * OrderService: the market stays empty, ensureLoaded retries, and no save overwrites the file.
     */
    public synchronized void reload(MinecraftServer server) throws IOException {
        listings.clear();
        dirty = false;
        loaded = true;
        if (!Files.exists(listingsFile)) return;

        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(listingsFile)).getAsJsonObject();
        } catch (Exception e) {
            loaded = false;
            throw new IOException("Invalid market_listings.json: " + e.getMessage());
        }
        if (!root.has("listings") || !root.get("listings").isJsonArray()) return;

        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        for (JsonElement element : root.getAsJsonArray("listings")) {
            if (!element.isJsonObject()) continue;
            try {
                MarketListing listing = readListing(element.getAsJsonObject(), ops);
                // On duplicate ids the first entry in the file wins.
                if (listing != null && !listings.containsKey(listing.getId())) {
                    listings.put(listing.getId(), listing);
                }
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Skipping invalid market listing: " + e.getMessage());
            }
        }
    }

    /**
     * Returns null for entries that parse but have no id, seller name, positive price or item.
     * An unknown status reads as ACTIVE through the MarketListing constructor.
     */
    private static MarketListing readListing(JsonObject obj, RegistryOps<JsonElement> ops) {
        String id = getString(obj, "id");
        UUID sellerUuid = UUID.fromString(getString(obj, "sellerUuid"));
        String sellerName = getString(obj, "sellerName");
        long price = obj.get("price").getAsLong();
        Instant createdAt = Instant.parse(getString(obj, "createdAt"));
        if (id.isBlank() || sellerName.isBlank() || price <= 0L || !obj.has("item")) return null;

        Optional<ItemStack> stack = ItemStack.CODEC.parse(ops, obj.get("item"))
                .resultOrPartial(message -> System.err.println("[MiguelEconomy] Failed to decode market item: " + message));
        if (stack.isEmpty() || stack.get().isEmpty()) return null;
        return new MarketListing(id, sellerUuid, sellerName, stack.get(), price, createdAt,
                MarketListingStatus.fromSerializedName(getString(obj, "status")));
    }

    private static String getString(JsonObject obj, String key) {
        return (obj.has(key) && !obj.get(key).isJsonNull()) ? obj.get(key).getAsString() : "";
    }

    /**
     * Every ACTIVE listing plus this player's returned ones, newest first.
     */
    public synchronized List<MarketListing> getListingsForSnapshot(MinecraftServer server, UUID playerId,
                                                                  int expirationDays) throws IOException {
        loadAndExpire(server, expirationDays);
        List<MarketListing> result = new ArrayList<>();
        for (MarketListing listing : listings.values()) {
            if (listing.isActive() || listing.getSellerUuid().equals(playerId)) {
                result.add(listing);
            }
        }
        result.sort(Comparator.comparing(MarketListing::getCreatedAt).reversed());
        return result;
    }

    public synchronized MarketListing getListing(MinecraftServer server, String listingId, int expirationDays) throws IOException {
        loadAndExpire(server, expirationDays);
        return listings.get(listingId);
    }

    public synchronized int countActiveListings(MinecraftServer server, int expirationDays) throws IOException {
        loadAndExpire(server, expirationDays);
        return countActive(null);
    }

    public synchronized int countActiveListingsForSeller(MinecraftServer server, UUID sellerUuid, int expirationDays) throws IOException {
        loadAndExpire(server, expirationDays);
        return countActive(sellerUuid);
    }

    /**
     * Both limits count ACTIVE listings only, so returned items waiting to be reclaimed do not
     * block new listings. Failures come back as a result, never as an exception.
     */
    public synchronized AddListingResult addListing(MinecraftServer server, MarketListing listing,
                                                    int maxListingsPerPlayer, int maxTotalListings, int expirationDays) {
        try {
            loadAndExpire(server, expirationDays);
            if (listings.containsKey(listing.getId())) return AddListingResult.fail("Listing id collision. Please try again.");
            if (countActive(null) >= maxTotalListings) return AddListingResult.fail("The market is full. Try again later.");
            if (countActive(listing.getSellerUuid()) >= maxListingsPerPlayer) {
                return AddListingResult.fail("You have reached the market listing limit of " + maxListingsPerPlayer + ".");
            }
            addListingDirect(server, listing);
            return AddListingResult.ok();
        } catch (IOException e) {
            return AddListingResult.fail("Failed to save market listing: " + e.getMessage());
        }
    }

    /**
     * Stores a listing without the limit checks, for putting back a listing whose purchase could
     * not be completed.
     */
    public synchronized void addListingDirect(MinecraftServer server, MarketListing listing) throws IOException {
        ensureLoaded(server);
        listings.put(listing.getId(), listing);
        save(server, () -> listings.remove(listing.getId()));
    }

    /**
     * Returns the removed listing, or null when no listing has that id.
     */
    public synchronized MarketListing removeListing(MinecraftServer server, String listingId) throws IOException {
        ensureLoaded(server);
        MarketListing removed = listings.remove(listingId);
        if (removed != null) {
            // Re-inserting on a failed write places the listing last in map order.
            save(server, () -> listings.put(listingId, removed));
        }
        return removed;
    }

    public synchronized void updateListingPrice(MinecraftServer server, String listingId, long newPrice,
                                                int expirationDays) throws IOException {
        loadAndExpire(server, expirationDays);
        MarketListing current = listings.get(listingId);
        if (current != null) replace(server, current, current.withPrice(newPrice));
    }

    public synchronized void updateListingStatus(MinecraftServer server, String listingId, MarketListingStatus status,
                                                 int expirationDays) throws IOException {
        loadAndExpire(server, expirationDays);
        MarketListing current = listings.get(listingId);
        if (current != null) replace(server, current, current.withStatus(status));
    }

    /**
     * put on an existing key keeps the listing's place in the map and so in the file.
     */
    private void replace(MinecraftServer server, MarketListing current, MarketListing updated) throws IOException {
        listings.put(current.getId(), updated);
        save(server, () -> listings.put(current.getId(), current));
    }

    /**
     * An ACTIVE listing expires once its age passes the configured days. The expiries are written
     * before they are logged, so a failed write puts them back to ACTIVE, logs nothing, and the
     * next read tries again.
     */
    private void loadAndExpire(MinecraftServer server, int expirationDays) throws IOException {
        ensureLoaded(server);
        Instant cutoff = Instant.now().minus(Duration.ofDays(expirationDays));
        List<MarketListing> expired = new ArrayList<>();
        for (MarketListing listing : listings.values()) {
            if (listing.isActive() && listing.getCreatedAt().isBefore(cutoff)) {
                expired.add(listing);
            }
        }
        if (expired.isEmpty()) return;

        for (MarketListing listing : expired) {
            listings.put(listing.getId(), listing.withStatus(MarketListingStatus.EXPIRED));
        }
        save(server, () -> expired.forEach(listing -> listings.put(listing.getId(), listing)));
        for (MarketListing listing : expired) {
            MiguelEconomy.getMarketActionHandler().logListingExpired(listings.get(listing.getId()));
        }
    }

    /**
     * A null seller counts every ACTIVE listing.
     */
    private int countActive(UUID sellerUuid) {
        int count = 0;
        for (MarketListing listing : listings.values()) {
            if (listing.isActive() && (sellerUuid == null || listing.getSellerUuid().equals(sellerUuid))) count++;
        }
        return count;
    }

    /**
     * Writes the change just made in memory. If the write fails, rollback undoes it and dirty goes
     * back to what it was, so changes still unsaved from before stay dirty.
     */
    private void save(MinecraftServer server, Runnable rollback) throws IOException {
        boolean wasDirty = dirty;
        dirty = true;
        try {
            saveIfDirty(server);
        } catch (IOException e) {
            rollback.run();
            dirty = wasDirty;
            throw e;
        }
    }

    /**
     * Rewrites the whole file. Any encode failure throws before writing, leaving both the file and
     * dirty unchanged.
     */
    public synchronized void saveIfDirty(MinecraftServer server) throws IOException {
        if (!dirty) return;

        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        JsonArray array = new JsonArray();
        for (MarketListing listing : listings.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", listing.getId());
            obj.addProperty("sellerUuid", listing.getSellerUuid().toString());
            obj.addProperty("sellerName", listing.getSellerName());
            obj.addProperty("price", listing.getPrice());
            obj.addProperty("createdAt", listing.getCreatedAt().toString());
            obj.addProperty("status", listing.getStatus().getSerializedName());
            Optional<JsonElement> itemJson = ItemStack.CODEC.encodeStart(ops, listing.getItemStack())
                    .resultOrPartial(message -> System.err.println("[MiguelEconomy] Failed to encode market item: " + message));
            if (itemJson.isEmpty()) {
                throw new IOException("Failed to encode item for market listing " + listing.getId());
            }
            obj.add("item", itemJson.get());
            array.add(obj);
        }

        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        root.add("listings", array);
        AtomicFiles.writeString(listingsFile, GSON.toJson(root));
        dirty = false;
    }

    /**
     * On failure dirty stays true, so the next save attempts the write again.
     */
    public synchronized void saveQuietly(MinecraftServer server) {
        try {
            saveIfDirty(server);
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save market listings: " + e.getMessage());
        }
    }

    public record AddListingResult(boolean successful, String message) {
        public static AddListingResult ok() {
            return new AddListingResult(true, "");
        }

        public static AddListingResult fail(String message) {
            return new AddListingResult(false, message);
        }
    }
}
