/*
 * Reports whether the loader is running the client distribution, as read from NeoForge's loading
 * environment.
 */
package com.elrezo.economy.neoforge.compat;

import net.neoforged.fml.loading.FMLEnvironment;

public final class NeoEnvCompat {

    private NeoEnvCompat() {
    }

    public static boolean isClientDist() {
        return FMLEnvironment.dist.isClient();
    }
}
