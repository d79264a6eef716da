// Stand-in for the entry point of dev.ftb.mods.ftbchunks.api (claim-mod API; not the real class): one in-memory claim manager.
package dev.ftb.mods.ftbchunks.api;

public interface FTBChunksAPI {

    static API api() {
        return ClaimedChunkManager.API;
    }

    interface API {
        boolean isManagerLoaded();

        ClaimedChunkManager getManager();
    }
}
