// Stand-in for a list of chunks with one claim state, of xaero.pac.common.claims.player.api (claim-mod API; not the real type).
package xaero.pac.common.claims.player.api;

import java.util.stream.Stream;

import net.minecraft.world.level.ChunkPos;

public interface IPlayerClaimPosListAPI {
    IPlayerChunkClaimAPI getClaimState();

    Stream<ChunkPos> getStream();
}
