package com.elrezo.economy.claim;

import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * A claim mod that this mod charges for. Claiming happens in that mod; the provider only reports
 * what is claimed and undoes a claim or force-load that its owner could not pay for.
 */
public interface ClaimProvider {

    /** The claim mod's id, kept with each ledger entry so a start without that mod leaves its claims alone. */
    String id();

    /**
     * Every player-owned claimed chunk. Null means the claim mod cannot tell yet (for example its
     * data is not loaded), which must not be read as everything having been unclaimed.
     */
    List<ClaimedChunkInfo> claims(MinecraftServer server);

    /** Returns whether the chunk is no longer claimed afterwards. */
    boolean unclaim(MinecraftServer server, ClaimedChunkInfo chunk);

    /** Returns whether the chunk is no longer force-loaded afterwards. */
    boolean unforceload(MinecraftServer server, ClaimedChunkInfo chunk);
}
