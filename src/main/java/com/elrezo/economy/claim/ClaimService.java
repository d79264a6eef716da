package com.elrezo.economy.claim;

import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Charges for chunks claimed in another claim mod. Each look compares what the providers report
 * with the ledger: a new claim or force-load is charged (and undone when the owner cannot pay),
 * and a claim or force-load that went away is refunded the configured percent of what was paid.
 */
public class ClaimService {

    public record ClaimSummary(int chunks, int forceloaded, long totalPaid, long resellValue, int resellPercent, long balance) {
    }

    private record Reported(ClaimProvider provider, ClaimedChunkInfo chunk) {
    }

    private final EconomyService economy;
    private final ClaimLedgerStore ledger;
    private final List<ClaimProvider> providers = new CopyOnWriteArrayList<>();
    /**
     * False until a first look has adopted what already exists, so claims made before the
     * server started (or while claiming was off) are never charged.
     */
    private boolean baselined;

    public ClaimService(Path configDir, EconomyService economy) {
        this.economy = economy;
        this.ledger = new ClaimLedgerStore(configDir);
    }

    public void registerProvider(ClaimProvider provider) {
        providers.add(provider);
    }

    /** Claiming is active when it is switched on and a claim mod is hooked. */
    public boolean isActive() {
        return economy.getConfig().isClaimEnabled() && !providers.isEmpty();
    }

    public ClaimSummary getSummary(UUID owner) {
        int chunks = 0;
        int forceloaded = 0;
        long paid = 0L;
        long resell = 0L;
        int percent = refundPercent();
        for (ClaimLedgerStore.KnownClaim claim : ledger.all()) {
            if (!claim.getOwner().equals(owner)) continue;
            chunks++;
            if (claim.isForceLoaded()) forceloaded++;
            long chunkPaid = claim.getPricePaid() + claim.getForceloadPricePaid();
            paid += chunkPaid;
            // Per chunk, as the refund on unclaim is worked out.
            resell += chunkPaid * percent / 100L;
        }
        return new ClaimSummary(chunks, forceloaded, paid, resell, percent, economy.getBalance(owner));
    }

    public ClaimLedgerStore.KnownClaim claimAt(String dimension, int chunkX, int chunkZ) {
        return ledger.get(dimension, chunkX, chunkZ);
    }

    public void onServerStarted(MinecraftServer server) {
        baselined = false;
        if (isActive()) poll(server);
    }

    /** Turning claiming on takes a fresh first look, so claims made while it was off stay free. */
    public void onReload(MinecraftServer server, boolean wasEnabled) {
        if (!wasEnabled && isActive()) {
            baselined = false;
            poll(server);
        }
    }

    void poll(MinecraftServer server) {
        if (reconcile(server, baselined)) {
            save();
        }
    }

    public void save() {
        try {
            ledger.save();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save claim ledger: " + e.getMessage());
        }
    }

    private boolean reconcile(MinecraftServer server, boolean charge) {
        Map<String, Reported> reported = new LinkedHashMap<>();
        Set<String> registered = new HashSet<>();
        for (ClaimProvider provider : providers) {
            registered.add(provider.id());
            List<ClaimedChunkInfo> claims;
            try {
                claims = provider.claims(server);
            } catch (RuntimeException e) {
                System.err.println("[MiguelEconomy] Claim provider failed: " + e);
                return false;
            }
            // A provider that cannot tell yet would look like every claim was dropped.
            if (claims == null) return false;
            for (ClaimedChunkInfo chunk : claims) {
                // Server and special claims carry made-up owners such as the all-zero UUID; nobody pays for them.
                if (chunk.owner() == null || chunk.owner().getMostSignificantBits() == 0L) continue;
                reported.putIfAbsent(ClaimLedgerStore.key(chunk.dimension(), chunk.chunkX(), chunk.chunkZ()), new Reported(provider, chunk));
            }
        }
        baselined = true;
        boolean changed = false;
        int percent = refundPercent();
        for (ClaimLedgerStore.KnownClaim known : ledger.all()) {
            // A claim mod missing at this start still holds its claims: they are neither refunded nor dropped.
            if (known.getProvider() != null && !registered.contains(known.getProvider())) continue;
            ClaimedChunkInfo info = known.toInfo();
            Reported now = reported.get(ClaimLedgerStore.key(info.dimension(), info.chunkX(), info.chunkZ()));
            // A chunk that changed hands is an unclaim for the old owner and a claim for the new.
            if (now == null || !now.chunk().owner().equals(known.getOwner())) {
                refund(server, info, known.getPricePaid() + known.getForceloadPricePaid(), percent, false);
                ledger.remove(known);
                changed = true;
            } else if (known.isForceLoaded() && !now.chunk().forceLoaded()) {
                refund(server, info, known.getForceloadPricePaid(), percent, true);
                known.setForceLoaded(false, 0L);
                changed = true;
            }
        }
        EconomyConfig config = economy.getConfig();
        for (Reported now : reported.values()) {
            ClaimedChunkInfo chunk = now.chunk();
            ClaimLedgerStore.KnownClaim known = ledger.get(chunk.dimension(), chunk.chunkX(), chunk.chunkZ());
            if (known == null) {
                long price = charge ? config.getClaimPrice() : 0L;
                if (!pay(server, now, price, false)) continue;
                known = ledger.add(chunk, now.provider().id(), price);
                changed = true;
            }
            if (chunk.forceLoaded() && !known.isForceLoaded()) {
                long price = charge ? config.getClaimForceloadPrice() : 0L;
                if (pay(server, now, price, true)) {
                    known.setForceLoaded(true, price);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Takes the price; a free claim or force-load is recorded without a charge or a message. When
     * the owner cannot pay, the provider undoes the claim or force-load and the owner is told.
     */
    private boolean pay(MinecraftServer server, Reported reported, long price, boolean forceload) {
        ClaimedChunkInfo chunk = reported.chunk();
        if (price <= 0L) return true;
        String name = ownerName(server, chunk.owner());
        if (!economy.withdraw(chunk.owner(), name, price).isSuccess()) {
            boolean undone = forceload ? reported.provider().unforceload(server, chunk) : reported.provider().unclaim(server, chunk);
            if (!undone) {
                System.err.println("[MiguelEconomy] Could not undo unpaid " + (forceload ? "force-load" : "claim") + " of " + chunkText(chunk));
            }
            notify(server, chunk.owner(), ClaimMessages.Severity.NOTICE, forceload
                    ? ClaimMessages.forceloadDenied(economy, chunk, price)
                    : ClaimMessages.claimDenied(economy, chunk, price));
            return false;
        }
        log(chunk, name, TransactionType.CLAIM_PURCHASE, -price, forceload);
        notify(server, chunk.owner(), ClaimMessages.Severity.RECEIPT, forceload
                ? ClaimMessages.forceloadPurchased(economy, chunk, price)
                : ClaimMessages.claimPurchased(economy, chunk, price));
        return true;
    }

    private void refund(MinecraftServer server, ClaimedChunkInfo chunk, long paid, int percent, boolean forceload) {
        // Multiplies before dividing, as the standing-chunk line in ClaimCommands does.
        long refund = paid * percent / 100L;
        if (refund <= 0L) return;
        String name = ownerName(server, chunk.owner());
        EconomyService.EconomyResult result = economy.deposit(chunk.owner(), name, refund);
        if (!result.isSuccess()) {
            System.err.println("[MiguelEconomy] Claim refund for " + chunkText(chunk) + " failed: " + result.getMessage());
            return;
        }
        log(chunk, name, TransactionType.CLAIM_REFUND, refund, forceload);
        notify(server, chunk.owner(), ClaimMessages.Severity.RECEIPT, forceload
                ? ClaimMessages.forceloadRefunded(economy, chunk, refund, percent)
                : ClaimMessages.claimRefunded(economy, chunk, refund, percent));
    }

    private void log(ClaimedChunkInfo chunk, String name, TransactionType type, long amount, boolean forceload) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("chunk", chunk.chunkX() + ", " + chunk.chunkZ());
        metadata.put("dimension", chunk.dimension());
        metadata.put("forceload", Boolean.toString(forceload));
        economy.logTransaction(new TransactionRecord(null, Instant.now(), type, chunk.owner(), name, null, null,
                amount, economy.getBalance(chunk.owner()), null, null, 0, null, metadata));
    }

    private static void notify(MinecraftServer server, UUID owner, ClaimMessages.Severity severity, String text) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null) {
            player.sendSystemMessage(ClaimMessages.styled(severity, text));
        }
    }

    private static String ownerName(MinecraftServer server, UUID owner) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player != null) return player.getName().getString();
        String cached = ServerCompat.cachedPlayerName(server, owner);
        return cached != null ? cached : owner.toString();
    }

    private int refundPercent() {
        return Math.max(0, Math.min(100, economy.getConfig().getClaimRefundPercent()));
    }

    private static String chunkText(ClaimedChunkInfo chunk) {
        return "chunk (" + chunk.chunkX() + ", " + chunk.chunkZ() + ") in " + chunk.dimension();
    }
}
