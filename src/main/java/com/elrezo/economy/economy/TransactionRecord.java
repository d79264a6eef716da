package com.elrezo.economy.economy;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

/**
 * One line of a player's money history. The amount is signed from the player's side (negative is
 * money out) and balanceAfter is the player's balance once it was applied. Records written together
 * (both sides of a payment) share a batchId; referenceId points at an order or listing.
 */
public record TransactionRecord(String batchId, Instant timestamp, TransactionType type,
                                UUID playerUuid, String playerName, UUID counterpartyUuid, String counterpartyName,
                                long amount, long balanceAfter, String itemId, String itemName, int quantity,
                                String referenceId, Map<String, String> metadata) {
    public TransactionRecord {
        // Readers call metadata().get(...) without a null check.
        metadata = metadata == null ? Map.of() : metadata;
    }

    /** A record with no counterparty, item or reference, stamped now. */
    public static TransactionRecord create(TransactionType type, UUID playerUuid, String playerName, long amount, long balanceAfter) {
        return new TransactionRecord(null, Instant.now(), type, playerUuid, playerName, null, null,
                amount, balanceAfter, null, null, 0, null, Map.of());
    }
}
