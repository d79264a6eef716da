// Stand-in for a player's claim info of xaero.pac.common.server.claims.player.api (claim-mod API; not the real type): claims by dimension.
package xaero.pac.common.server.claims.player.api;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI;

public interface IServerPlayerClaimInfoAPI {
    UUID getPlayerId();

    Stream<Map.Entry<ResourceLocation, IPlayerDimensionClaimsAPI>> getStream();
}
