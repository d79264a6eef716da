// Stand-in for a chunk claim state of xaero.pac.common.claims.player.api (claim-mod API; not the real type): owner and force-load flag.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

public interface IPlayerChunkClaimAPI {
    UUID getPlayerId();

    boolean isForceloadable();
}
