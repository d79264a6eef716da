// Stand-in for a player's claims in one dimension, of xaero.pac.common.claims.player.api (claim-mod API; not the real type).
package xaero.pac.common.claims.player.api;

import java.util.stream.Stream;

public interface IPlayerDimensionClaimsAPI {
    Stream<IPlayerClaimPosListAPI> getStream();
}
