// Stand-in for the server claims manager of xaero.pac.common.server.claims.api (claim-mod API; not the real type): an in-memory store of claimed chunks with claim, force-load and unclaim.
package xaero.pac.common.server.claims.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.claims.player.api.IPlayerClaimPosListAPI;
import xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI;
import xaero.pac.common.claims.result.api.ClaimResult;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

public final class IServerClaimsManagerAPI {
    private record State(UUID getPlayerId, boolean isForceloadable) implements IPlayerChunkClaimAPI {
    }

    private record Key(ResourceLocation dimension, int x, int z) {
    }

    private final Map<Key, State> claims = new LinkedHashMap<>();

    /**
     * Unlike the claim mod's manager, which checks reach from fromX and fromZ, the claim limit and
     * the sub-config, this stub ignores subConfigIndex, fromX and fromZ. It claims any free chunk,
     * or any chunk when replace is set, and it cannot return the mod's refusal results such as a
     * chunk being too far away or too many chunks being claimed.
     */
    public synchronized ClaimResult<IPlayerChunkClaimAPI> tryToClaim(ResourceLocation dimension, UUID playerId, int subConfigIndex,
                                                                      int fromX, int fromZ, int x, int z, boolean replace) {
        Key key = new Key(dimension, x, z);
        State old = claims.get(key);
        if (old != null && !replace) return new ClaimResult<>(old, ClaimResult.Type.ALREADY_CLAIMED);
        State state = new State(playerId, false);
        claims.put(key, state);
        return new ClaimResult<>(state, ClaimResult.Type.SUCCESSFUL_CLAIM);
    }

    public synchronized ClaimResult<IPlayerChunkClaimAPI> unclaim(ResourceLocation dimension, int x, int z) {
        State old = claims.remove(new Key(dimension, x, z));
        return new ClaimResult<>(old, old == null ? ClaimResult.Type.NOT_CLAIMED : ClaimResult.Type.SUCCESSFUL_UNCLAIM);
    }

    /**
     * Here fromX and fromZ are ignored and no force-load limit is checked, unlike the claim mod.
     */
    public synchronized ClaimResult<IPlayerChunkClaimAPI> tryToForceload(ResourceLocation dimension, UUID playerId, int fromX, int fromZ,
                                                                          int x, int z, boolean enable, boolean replace) {
        Key key = new Key(dimension, x, z);
        State old = claims.get(key);
        if (old == null) return new ClaimResult<>(null, ClaimResult.Type.NOT_CLAIMED);
        if (!old.getPlayerId().equals(playerId) && !replace) return new ClaimResult<>(old, ClaimResult.Type.NOT_YOURS);
        State state = new State(old.getPlayerId(), enable);
        claims.put(key, state);
        return new ClaimResult<>(state, enable ? ClaimResult.Type.SUCCESSFUL_FORCELOAD : ClaimResult.Type.SUCCESSFUL_UNFORCELOAD);
    }

    /** Stand-in internal: forgets every claim (each start, before it loads the world's saved claims). */
    public synchronized void clear() {
        claims.clear();
    }

    /** Per owner, per dimension, per claim state: the chunks, as the real manager groups them. */
    public synchronized Stream<IServerPlayerClaimInfoAPI> getPlayerInfoStream() {
        List<IServerPlayerClaimInfoAPI> infos = new ArrayList<>();
        for (UUID owner : claims.values().stream().map(State::getPlayerId).distinct().toList()) {
            Map<ResourceLocation, IPlayerDimensionClaimsAPI> dims = new LinkedHashMap<>();
            for (ResourceLocation dim : claims.keySet().stream().map(Key::dimension).distinct().toList()) {
                Map<State, List<ChunkPos>> byState = claims.entrySet().stream()
                        .filter(e -> e.getValue().getPlayerId().equals(owner) && e.getKey().dimension().equals(dim))
                        .collect(Collectors.groupingBy(Map.Entry::getValue, LinkedHashMap::new,
                                Collectors.mapping(e -> new ChunkPos(e.getKey().x(), e.getKey().z()), Collectors.toList())));
                if (byState.isEmpty()) continue;
                List<IPlayerClaimPosListAPI> lists = byState.entrySet().stream().map(e -> (IPlayerClaimPosListAPI) new IPlayerClaimPosListAPI() {
                    public IPlayerChunkClaimAPI getClaimState() { return e.getKey(); }
                    public Stream<ChunkPos> getStream() { return e.getValue().stream(); }
                }).toList();
                dims.put(dim, () -> lists.stream());
            }
            infos.add(new IServerPlayerClaimInfoAPI() {
                public UUID getPlayerId() { return owner; }
                public Stream<Map.Entry<ResourceLocation, IPlayerDimensionClaimsAPI>> getStream() { return dims.entrySet().stream(); }
            });
        }
        return infos.stream();
    }
}
