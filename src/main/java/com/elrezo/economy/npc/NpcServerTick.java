package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;

import net.minecraft.server.MinecraftServer;

/** Per-tick NPC work: delayed dialogue lines and catching up spawns whose chunks loaded later. */
public final class NpcServerTick {

    /**
     * Five seconds at 20 ticks a second. A spawn whose chunk was unloaded at start is deferred by
     * the tracker and gets its entity within this time of the chunk loading.
     */
    private static final int ENSURE_INTERVAL_TICKS = 100;

    private NpcServerTick() {
    }

    public static void onServerTick(MinecraftServer server) {
        // The tick event also fires when init failed; then there is nothing to run.
        if (!MiguelEconomy.isInitialized()) {
            return;
        }
        NpcScheduler.tick();
        if (server.getTickCount() % ENSURE_INTERVAL_TICKS == 0) {
            MiguelEconomy.getNpcSpawnTracker().ensureAllSpawned(server);
        }
    }
}
