package com.elrezo.economy.request;

import java.time.Instant;
import java.util.UUID;

/** One pending payment request; the reason is null when none was given. */
public record PaymentRequest(String id, UUID requesterId, String requesterName, UUID targetId, String targetName,
                             long amount, String reason, Instant createdAt) {
    public boolean hasReason() {
        return reason != null && !reason.isBlank();
    }
}
