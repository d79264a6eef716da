// Stand-in for the claim manager of dev.ftb.mods.ftbchunks.api (claim-mod API; not the real class): an in-memory store of claimed chunks by position.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ClaimedChunkManager {
    static final FTBChunksAPI.API API = new FTBChunksAPI.API() {
        private final ClaimedChunkManager manager = new ClaimedChunkManager();

        @Override
        public boolean isManagerLoaded() {
            return true;
        }

        @Override
        public ClaimedChunkManager getManager() {
            return manager;
        }
    };

    final Map<ChunkDimPos, ClaimedChunk> chunks = new LinkedHashMap<>();
    private final Map<UUID, ChunkTeamData> personal = new HashMap<>();

    public synchronized Collection<ClaimedChunk> getAllClaimedChunks() {
        return new ArrayList<>(chunks.values());
    }

    public synchronized ClaimedChunk getChunk(ChunkDimPos pos) {
        return chunks.get(pos);
    }

    /** The claim data of a player's personal team, made on first use. */
    public synchronized ChunkTeamData getPersonalData(UUID playerId) {
        return personal.computeIfAbsent(playerId, id -> new ChunkTeamData(this, new Team(id)));
    }

    /** Stand-in internal: forgets every claim (each start, before it loads the world's saved claims). */
    public synchronized void clear() {
        chunks.clear();
        personal.clear();
    }
}
