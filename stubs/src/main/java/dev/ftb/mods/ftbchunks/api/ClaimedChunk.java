// Stand-in for a claimed chunk of dev.ftb.mods.ftbchunks.api (claim-mod API; not the real class).
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public final class ClaimedChunk {
    private final ChunkDimPos pos;
    private final ChunkTeamData teamData;
    boolean forceLoaded;

    ClaimedChunk(ChunkDimPos pos, ChunkTeamData teamData) {
        this.pos = pos;
        this.teamData = teamData;
    }

    public ChunkDimPos getPos() {
        return pos;
    }

    public ChunkTeamData getTeamData() {
        return teamData;
    }

    public boolean isForceLoaded() {
        return forceLoaded;
    }
}
