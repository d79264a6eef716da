package com.elrezo.economy.economy;

import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every account's balance, kept in memory and written to data/balances.json as {"uuid": amount}.
 * Only EconomyService changes it; others read through getBalances().
 */
public class BalanceStore {
    private final Path file;
    private final Map<UUID, Long> balances = new ConcurrentHashMap<>();
    private boolean dirty;

    BalanceStore(Path file) {
        this.file = file;
    }

    /** A read-only live view; copy it before sorting or iterating at length. */
    public Map<UUID, Long> getBalances() {
        return Collections.unmodifiableMap(balances);
    }

    Long get(UUID player) {
        return balances.get(player);
    }

    /** Writes through at once; a failed write stays dirty and is retried by the next change or flush. */
    void put(UUID player, long balance) {
        balances.put(player, balance);
        dirty = true;
        saveQuietly();
    }

    boolean isDirty() {
        return dirty;
    }

    /** A missing file means no accounts yet; a broken one throws so it is never overwritten. */
    void load() throws IOException {
        Map<UUID, Long> loaded = new ConcurrentHashMap<>();
        if (Files.exists(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                root.entrySet().forEach(e -> loaded.put(UUID.fromString(e.getKey()), e.getValue().getAsLong()));
            } catch (RuntimeException e) {
                throw new IOException("Invalid " + file.getFileName() + ": " + e.getMessage(), e);
            }
        }
        balances.clear();
        balances.putAll(loaded);
        dirty = false;
    }

    void saveQuietly() {
        JsonObject root = new JsonObject();
        balances.forEach((player, balance) -> root.addProperty(player.toString(), balance));
        try {
            AtomicFiles.writeString(file, root.toString());
            dirty = false;
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save balances: " + e.getMessage());
        }
    }
}
