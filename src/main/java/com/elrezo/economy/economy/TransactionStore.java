/*
 * Keeps each player's money history as a JSON array file, with an in-memory list per player that
 * load fills on first use. log appends to that cached list and serializes the whole list back
 * through AtomicFiles, while getTransactionsForPlayer reads the same list reversed, filters it by
 * type and cuts out one page. Both public methods are synchronized, which guards the shared cache
 * map and the mutable lists inside it. toJson and fromJson must use the same property names for a
 * file to read back.
 */
package com.elrezo.economy.economy;

import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Money history, one JSON file per player under data/transactions/, oldest record first. A player's
 * file is read the first time it is needed and kept in memory; every new record rewrites that file.
 */
public class TransactionStore {
    /** One page of a player's history, newest first. totalPages is at least 1. */
    public record TransactionPage(List<TransactionRecord> records, int page, int totalPages, int totalRecords) {
    }

    private final Path directory;
    /**
     * Lists stay mutable and are never evicted, so the cached list is what later calls add to and
     * page through.
     */
    private final Map<UUID, List<TransactionRecord>> cache = new HashMap<>();

    public TransactionStore(Path directory) {
        this.directory = directory;
    }

    public synchronized void log(TransactionRecord record) {
        try {
            // The record joins the cached list before the write, so if the write fails it stays in
            // memory and goes into the file on the next successful log for that player.
            List<TransactionRecord> records = load(record.playerUuid());
            records.add(record);
            JsonArray array = new JsonArray();
            records.forEach(r -> array.add(toJson(r)));
            AtomicFiles.writeString(file(record.playerUuid()), array.toString());
        } catch (IOException | RuntimeException e) {
            // The money has already moved; a lost history line must not undo or block it.
            System.err.println("[MiguelEconomy] Failed to log " + record.type() + " for " + record.playerUuid() + ": " + e);
        }
    }

    /** An empty filter means every type. A page past the end has no records but the real counts. */
    public synchronized TransactionPage getTransactionsForPlayer(UUID player, Set<TransactionType> filter, int page, int pageSize) throws IOException {
        List<TransactionRecord> matching = new ArrayList<>();
        // The file order is oldest first, so reading it reversed gives newest first.
        for (TransactionRecord record : load(player).reversed()) {
            if (filter.isEmpty() || filter.contains(record.type())) {
                matching.add(record);
            }
        }
        // Ceiling division, which requires pageSize above zero: 25 matches with pageSize 10 gives
        // (25 + 9) / 10 = 3 pages, and 0 matches gives 0, raised to 1.
        int totalPages = Math.max(1, (matching.size() + pageSize - 1) / pageSize);
        // The long cast keeps a huge page number from overflowing int; page 5 with size 10 and 25
        // matches gives 40, clamped to 25, so the sublist is empty.
        int from = (int) Math.min((long) (page - 1) * pageSize, matching.size());
        // Copied so the returned page does not view the cached list that log keeps appending to.
        List<TransactionRecord> records = List.copyOf(matching.subList(from, Math.min(from + pageSize, matching.size())));
        return new TransactionPage(records, page, totalPages, matching.size());
    }

    private Path file(UUID player) {
        return directory.resolve(player + ".json");
    }

    private List<TransactionRecord> load(UUID player) throws IOException {
        List<TransactionRecord> records = cache.get(player);
        if (records != null) {
            return records;
        }
        records = new ArrayList<>();
        Path file = file(player);
        if (Files.exists(file)) {
            try {
                // A top level that is not an array, a non-object element, or a missing amount,
                // quantity or time all end as a RuntimeException here.
                for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                    records.add(fromJson(element.getAsJsonObject()));
                }
            } catch (RuntimeException e) {
                // Not cached, so a broken file is reported again instead of being overwritten.
                throw new IOException("Invalid history file " + file.getFileName() + ": " + e.getMessage());
            }
        }
        // A missing file caches an empty list, so the first log for a new player creates the file.
        cache.put(player, records);
        return records;
    }

    private static JsonObject toJson(TransactionRecord r) {
        JsonObject o = new JsonObject();
        o.addProperty("batch", r.batchId());
        o.addProperty("time", r.timestamp().toString());
        o.addProperty("type", r.type().name());
        o.addProperty("player", String.valueOf(r.playerUuid()));
        o.addProperty("playerName", r.playerName());
        // A null counterparty is passed as a null property, which text reads back as null, never
        // as the string "null".
        o.addProperty("counterparty", r.counterpartyUuid() == null ? null : r.counterpartyUuid().toString());
        o.addProperty("counterpartyName", r.counterpartyName());
        o.addProperty("amount", r.amount());
        o.addProperty("balanceAfter", r.balanceAfter());
        o.addProperty("itemId", r.itemId());
        o.addProperty("itemName", r.itemName());
        o.addProperty("quantity", r.quantity());
        o.addProperty("reference", r.referenceId());
        JsonObject metadata = new JsonObject();
        // Metadata values go out as JSON strings and come back through getAsString into a
        // LinkedHashMap, which keeps the file's order.
        r.metadata().forEach(metadata::addProperty);
        o.add("metadata", metadata);
        return o;
    }

    private static TransactionRecord fromJson(JsonObject o) {
        Map<String, String> metadata = new LinkedHashMap<>();
        if (o.has("metadata")) {
            o.getAsJsonObject("metadata").entrySet().forEach(e -> metadata.put(e.getKey(), e.getValue().getAsString()));
        }
        String counterparty = text(o, "counterparty");
        // Instant.toString output parses back with Instant.parse, and the type name matches the
        // name() written in toJson.
        return new TransactionRecord(text(o, "batch"), Instant.parse(text(o, "time")),
                TransactionType.valueOf(text(o, "type")), UUID.fromString(text(o, "player")), text(o, "playerName"),
                counterparty == null ? null : UUID.fromString(counterparty), text(o, "counterpartyName"),
                o.get("amount").getAsLong(), o.get("balanceAfter").getAsLong(), text(o, "itemId"), text(o, "itemName"),
                o.get("quantity").getAsInt(), text(o, "reference"), metadata);
    }

    /** Gson leaves null properties out, so an absent key reads as null. */
    private static String text(JsonObject o, String key) {
        JsonElement element = o.get(key);
        // An explicit JSON null reads as null, like an absent key.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
