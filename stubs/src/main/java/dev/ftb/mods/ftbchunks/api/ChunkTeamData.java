// Stand-in for a team's claim data of dev.ftb.mods.ftbchunks.api (claim-mod API; not the real class): claims, force-loads and their removal in the manager's store.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.commands.CommandSourceStack;

public final class ChunkTeamData {
    private final ClaimedChunkManager manager;
    private final Team team;

    ChunkTeamData(ClaimedChunkManager manager, Team team) {
        this.manager = manager;
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }

    /**
     * The source is ignored here and only an existing claim blocks a new one; the claim mod also
     * checks the team's claim limit before it claims.
     */
    public ClaimResult claim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        synchronized (manager) {
            if (manager.getChunk(pos) != null) return ClaimResult.ALREADY_CLAIMED;
            if (!checkOnly) manager.chunks.put(pos, new ClaimedChunk(pos, this));
            return ClaimResult.SUCCESS;
        }
    }

    public ClaimResult unclaim(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        synchronized (manager) {
            ClaimResult owned = owned(pos);
            if (owned.isSuccess() && !checkOnly) manager.chunks.remove(pos);
            return owned;
        }
    }

    /**
     * Here force-loading only flips the claim's flag: no chunk is kept loaded and there is no
     * force-load limit, unlike the claim mod.
     */
    public ClaimResult forceLoad(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        return setForceLoaded(pos, true, checkOnly);
    }

    public ClaimResult unForceLoad(CommandSourceStack source, ChunkDimPos pos, boolean checkOnly) {
        return setForceLoaded(pos, false, checkOnly);
    }

    private ClaimResult setForceLoaded(ChunkDimPos pos, boolean value, boolean checkOnly) {
        synchronized (manager) {
            ClaimResult owned = owned(pos);
            if (!owned.isSuccess()) return owned;
            ClaimedChunk chunk = manager.getChunk(pos);
            if (chunk.forceLoaded == value) return value ? ClaimResult.ALREADY_FORCE_LOADED : ClaimResult.NOT_FORCE_LOADED;
            if (!checkOnly) chunk.forceLoaded = value;
            return ClaimResult.SUCCESS;
        }
    }

    private ClaimResult owned(ChunkDimPos pos) {
        ClaimedChunk chunk = manager.getChunk(pos);
        if (chunk == null) return ClaimResult.NOT_CLAIMED;
        return chunk.getTeamData() == this ? ClaimResult.SUCCESS : ClaimResult.NOT_OWNER;
    }
}
