// Stand-in for the server entry point of xaero.pac.common.server.api (claim-mod API; not the real class): one in-memory claims manager; the start saves its claims with the world and loads them back.
package xaero.pac.common.server.api;

import net.minecraft.server.MinecraftServer;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

public final class OpenPACServerAPI {
    private static final OpenPACServerAPI INSTANCE = new OpenPACServerAPI();

    private final IServerClaimsManagerAPI claimsManager = new IServerClaimsManagerAPI();

    private OpenPACServerAPI() {
    }

    public static OpenPACServerAPI get(MinecraftServer server) {
        return INSTANCE;
    }

    public IServerClaimsManagerAPI getServerClaimsManager() {
        return claimsManager;
    }
}
