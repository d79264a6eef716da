// Stand-in for NeoForge's IPayloadContext (host API; not the real interface): who sent a payload, and the main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The stand-in has one thread, so the work runs at once (exceptions propagate to the sender). */
    CompletableFuture<Void> enqueueWork(Runnable task);

    Player player();
}
