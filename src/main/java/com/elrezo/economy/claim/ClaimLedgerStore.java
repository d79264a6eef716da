/*
 * Keeps claimed chunks in an insertion-ordered map keyed by dimension and chunk coordinates. The
 * map is loaded from the JSON ledger at construction and written back whole by save. add, remove
 * and setForceLoaded are package-private, so only the claim package changes entries, while get and
 * all are public reads. all returns a fresh list, so a caller can remove entries while looping
 * over it. In KnownClaim, position, owner, provider and claim price are fixed, and the force-load
 * flag changes together with its price.
 */
package com.elrezo.economy.claim;

import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What this mod knows about each claimed chunk: who owns it and what was paid for it. Kept in
 * {@code data/claim_ledger.json}, so refunds after a restart still know the price paid.
 */
public class ClaimLedgerStore {
    /**
     * Pretty printing keeps the ledger file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A chunk in the ledger. The prices are what was actually charged (0 for adopted claims); the
     * provider is the id of the claim mod that reported it (null in ledgers saved before it was kept).
     */
    public static final class KnownClaim {
        private final String dimension;
        private final int chunkX;
        private final int chunkZ;
        private final UUID owner;
        private final String provider;
        private final long pricePaid;
        /**
         * Not final, unlike the fields above: this pair changes when a force-load is bought or
         * refunded.
         */
        private long forceloadPricePaid;
        private boolean forceLoaded;

        KnownClaim(String dimension, int chunkX, int chunkZ, UUID owner, String provider, long pricePaid, long forceloadPricePaid, boolean forceLoaded) {
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.owner = owner;
            this.provider = provider;
            this.pricePaid = pricePaid;
            this.forceloadPricePaid = forceloadPricePaid;
            this.forceLoaded = forceLoaded;
        }

        public UUID getOwner() { return owner; }
        public String getProvider() { return provider; }
        public long getPricePaid() { return pricePaid; }
        public long getForceloadPricePaid() { return forceloadPricePaid; }
        public boolean isForceLoaded() { return forceLoaded; }

        /**
         * Flag and price move together, so clearing a force-load with paid 0 also clears what a
         * later unclaim would refund for it.
         */
        void setForceLoaded(boolean forceLoaded, long paid) {
            this.forceLoaded = forceLoaded;
            this.forceloadPricePaid = paid;
        }

        /**
         * Provider and prices are dropped; only what is compared with provider reports is kept.
         */
        ClaimedChunkInfo toInfo() {
            return new ClaimedChunkInfo(dimension, chunkX, chunkZ, owner, forceLoaded);
        }
    }

    /**
     * Insertion order is also the order save writes entries out in.
     */
    private final Map<String, KnownClaim> claims = new LinkedHashMap<>();
    private final Path file;

    public ClaimLedgerStore(Path configDir) {
        this.file = configDir.resolve("data").resolve("claim_ledger.json");
        try {
            load();
        } catch (Exception e) {
            // A broken ledger starts empty; the next server start adopts the claims without charge.
            System.err.println("[MiguelEconomy] Failed to load claim ledger: " + e.getMessage());
        }
    }

    /**
     * For example "minecraft:overworld", 3, -7 gives "minecraft:overworld|3|-7"; ClaimService
     * builds the same key to match reports to entries.
     */
    static String key(String dimension, int chunkX, int chunkZ) {
        return dimension + "|" + chunkX + "|" + chunkZ;
    }

    public KnownClaim get(String dimension, int chunkX, int chunkZ) {
        return claims.get(key(dimension, chunkX, chunkZ));
    }

    public List<KnownClaim> all() {
        return new ArrayList<>(claims.values());
    }

    /**
     * A new entry is not force-loaded and has nothing paid for force-loading; any entry already at
     * the same key is replaced.
     */
    KnownClaim add(ClaimedChunkInfo chunk, String provider, long pricePaid) {
        KnownClaim claim = new KnownClaim(chunk.dimension(), chunk.chunkX(), chunk.chunkZ(), chunk.owner(), provider, pricePaid, 0L, false);
        claims.put(key(chunk.dimension(), chunk.chunkX(), chunk.chunkZ()), claim);
        return claim;
    }

    void remove(KnownClaim claim) {
        claims.remove(key(claim.dimension, claim.chunkX, claim.chunkZ));
    }

    private void load() throws IOException {
        // A missing file is not an error; the ledger simply starts with no entries.
        if (!Files.exists(file)) return;
        // Expects a root object with a "claims" array; each entry needs dimension, x, z, owner,
        // paid, forceloadPaid and forceLoaded, or the load throws.
        JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        for (JsonElement element : root.getAsJsonArray("claims")) {
            JsonObject o = element.getAsJsonObject();
            // Only provider may be absent, which gives a null provider.
            KnownClaim claim = new KnownClaim(o.get("dimension").getAsString(), o.get("x").getAsInt(), o.get("z").getAsInt(),
                    UUID.fromString(o.get("owner").getAsString()), o.has("provider") ? o.get("provider").getAsString() : null, o.get("paid").getAsLong(),
                    o.get("forceloadPaid").getAsLong(), o.get("forceLoaded").getAsBoolean());
            // If the file lists the same chunk twice, the later entry wins.
            claims.put(key(claim.dimension, claim.chunkX, claim.chunkZ), claim);
        }
    }

    /**
     * Writes every entry in map order, then the whole file is replaced through AtomicFiles.
     */
    public void save() throws IOException {
        JsonArray array = new JsonArray();
        for (KnownClaim claim : claims.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("dimension", claim.dimension);
            o.addProperty("x", claim.chunkX);
            o.addProperty("z", claim.chunkZ);
            o.addProperty("owner", claim.owner.toString());
            o.addProperty("provider", claim.provider);
            o.addProperty("paid", claim.pricePaid);
            o.addProperty("forceloadPaid", claim.forceloadPricePaid);
            o.addProperty("forceLoaded", claim.forceLoaded);
            array.add(o);
        }
        JsonObject root = new JsonObject();
        // The version number is written but not read back by load.
        root.addProperty("version", 1);
        root.add("claims", array);
        AtomicFiles.writeString(file, GSON.toJson(root));
    }
}
