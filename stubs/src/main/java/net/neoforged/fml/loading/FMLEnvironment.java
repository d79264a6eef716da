// Stand-in for NeoForge's FMLEnvironment (host API; not the real class): the physical side.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The stand-in runs server and client in one process, like single player, so CLIENT by default; tests may set it. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
