package com.elrezo.economy.claim;

import com.elrezo.economy.MiguelEconomy;

import net.minecraft.server.MinecraftServer;

/**
 * Looks at the claim mods once a second rather than every tick: walking every claimed chunk is
 * not free, and a second's delay before a claim is charged does not matter.
 */
public final class ClaimServerTick {
    private static final int INTERVAL_TICKS = 20;

    private ClaimServerTick() {
    }

    public static void onServerTick(MinecraftServer server) {
        if (!MiguelEconomy.isInitialized() || server.getTickCount() % INTERVAL_TICKS != 0) return;
        ClaimService service = MiguelEconomy.getClaimService();
        if (service.isActive()) {
            service.poll(server);
        }
    }
}
