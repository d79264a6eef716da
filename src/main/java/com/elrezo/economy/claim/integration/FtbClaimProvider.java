/*
 * Adapts team claims from the ftbchunks mod to the ClaimProvider contract. claims walks every
 * claimed chunk the mod's manager holds and reports each one, charged to the owner of the claiming
 * team. unclaim and unforceload map a ClaimedChunkInfo back to the mod's chunk through find, then
 * act on that team's data using a command source made from the server. claims returns null until
 * the manager is loaded. The other two treat a chunk that can no longer be found as already done.
 */
package com.elrezo.economy.claim.integration;

import com.elrezo.economy.claim.ClaimProvider;
import com.elrezo.economy.claim.ClaimedChunkInfo;
import com.elrezo.economy.compat.RegistryCompat;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Claims kept by teams in the ftbchunks mod. A team's chunks are charged to the team owner.
 * Only this class touches that mod's API, so it loads only when the mod is there.
 */
public final class FtbClaimProvider implements ClaimProvider {

    /**
     * Private so that instances come only from create.
     */
    private FtbClaimProvider() {
    }

    public static FtbClaimProvider create() {
        return new FtbClaimProvider();
    }

    @Override
    public String id() {
        return "ftbchunks";
    }

    @Override
    public List<ClaimedChunkInfo> claims(MinecraftServer server) {
        FTBChunksAPI.API api = FTBChunksAPI.api();
        // The manager is built when the server starts; before that nothing is known.
        if (!api.isManagerLoaded()) return null;
        List<ClaimedChunkInfo> result = new ArrayList<>();
        // Dimension, coordinates, owner and force-load flag all come from the live chunk, so the
        // list reflects the manager at the moment of the call.
        for (ClaimedChunk chunk : api.getManager().getAllClaimedChunks()) {
            ChunkDimPos pos = chunk.getPos();
            result.add(new ClaimedChunkInfo(pos.dimension().location().toString(), pos.x(), pos.z(),
                    chunk.getTeamData().getTeam().getOwner(), chunk.isForceLoaded()));
        }
        return result;
    }

    @Override
    public boolean unclaim(MinecraftServer server, ClaimedChunkInfo chunk) {
        ClaimedChunk claimed = find(chunk);
        // If find no longer locates the chunk, the call counts as a success, so a chunk released
        // elsewhere does not show up as a failed unclaim. Otherwise the team data's result
        // decides.
        return claimed == null || claimed.getTeamData().unclaim(server.createCommandSourceStack(), claimed.getPos(), false).isSuccess();
    }

    @Override
    public boolean unforceload(MinecraftServer server, ClaimedChunkInfo chunk) {
        ClaimedChunk claimed = find(chunk);
        // Succeeds without acting when the chunk is gone or is not force-loaded. Only a refusal
        // from the team data's unForceLoad returns false.
        return claimed == null || !claimed.isForceLoaded()
                || claimed.getTeamData().unForceLoad(server.createCommandSourceStack(), claimed.getPos(), false).isSuccess();
    }

    private static ClaimedChunk find(ClaimedChunkInfo chunk) {
        // The stored dimension string is turned back into a level key so the manager can be asked
        // for the chunk at the same dimension and coordinates. The result is null when nothing is
        // claimed there.
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, RegistryCompat.parse(chunk.dimension()));
        return FTBChunksAPI.api().getManager().getChunk(new ChunkDimPos(dimension, chunk.chunkX(), chunk.chunkZ()));
    }
}
