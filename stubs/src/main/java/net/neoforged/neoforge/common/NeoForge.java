// Stand-in for NeoForge's NeoForge class (host API; not the real class): the game event bus, from the real bus library.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** Not final in the stand-in: each start (standin.Launcher) gets a fresh game bus, so a second start in one JVM does not keep the first mod instance's listeners. */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
