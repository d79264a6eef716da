/*
 * Adapts per-player claims from the openpartiesandclaims mod to the ClaimProvider contract. claims
 * walks each player's info, each dimension in it and each claim list in that dimension, producing
 * one ClaimedChunkInfo per position. unclaim and unforceload pass a ClaimedChunkInfo to the server
 * claims manager and return the success flag of its result type. All three reach the manager
 * through manager(server).
 */
package com.elrezo.economy.claim.integration;

import com.elrezo.economy.claim.ClaimProvider;
import com.elrezo.economy.claim.ClaimedChunkInfo;
import com.elrezo.economy.compat.RegistryCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

/**
 * Claims kept per player in the openpartiesandclaims mod. Only this class touches that mod's
 * API, so it loads only when the mod is there.
 */
public final class OpacClaimProvider implements ClaimProvider {

    private OpacClaimProvider() {
    }

    public static OpacClaimProvider create() {
        return new OpacClaimProvider();
    }

    @Override
    public String id() {
        return "openpartiesandclaims";
    }

    @Override
    public List<ClaimedChunkInfo> claims(MinecraftServer server) {
        List<ClaimedChunkInfo> result = new ArrayList<>();
        // Nested walk: player, then dimension entry (key is the dimension id), then claim list,
        // then the chunk positions in that list.
        manager(server).getPlayerInfoStream().forEach(info -> info.getStream().forEach(dimension ->
                dimension.getValue().getStream().forEach(list -> {
                    // The forceload flag belongs to the list's claim state, so every position in
                    // one list gets the same value.
                    boolean forceLoaded = list.getClaimState().isForceloadable();
                    list.getStream().forEach(pos -> result.add(new ClaimedChunkInfo(
                            dimension.getKey().toString(), pos.x, pos.z, info.getPlayerId(), forceLoaded)));
                })));
        return result;
    }

    @Override
    public boolean unclaim(MinecraftServer server, ClaimedChunkInfo chunk) {
        // Dimension and coordinates come straight from the ClaimedChunkInfo. Here no lookup turns
        // a missing claim into success; the manager's result alone decides.
        return manager(server).unclaim(RegistryCompat.parse(chunk.dimension()), chunk.chunkX(), chunk.chunkZ())
                .getResultType().success;
    }

    /**
     * The chunk's x and z are passed twice, as both ends of the range tryToForceload takes, so the
     * request covers only this one chunk, on behalf of its recorded owner.
     */
    @Override
    public boolean unforceload(MinecraftServer server, ClaimedChunkInfo chunk) {
        // Replace is set so the server can lift the force-load on the owner's behalf.
        return manager(server).tryToForceload(RegistryCompat.parse(chunk.dimension()), chunk.owner(),
                chunk.chunkX(), chunk.chunkZ(), chunk.chunkX(), chunk.chunkZ(), false, true).getResultType().success;
    }

    /**
     * Looked up from the server's API on each call; no reference is kept between calls.
     */
    private static IServerClaimsManagerAPI manager(MinecraftServer server) {
        return OpenPACServerAPI.get(server).getServerClaimsManager();
    }
}
