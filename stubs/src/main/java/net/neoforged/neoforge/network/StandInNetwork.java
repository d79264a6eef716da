// Stand-in for NeoForge's network layer (not a real class): payload registrations, the codec round trip and delivery.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class StandInNetwork {
    /** The server player the client plays as (set by the client stand-in's Minecraft.connectAs), or null. */
    public static ServerPlayer clientPlayer;
    /** The client's LocalPlayer for that player (set together with clientPlayer); player() of client-bound handlers. */
    public static Player localPlayer;

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new HashMap<>();
    /** Client-bound payloads sent while the client handles input: a real connection delivers them after it. */
    private static final Queue<CustomPacketPayload> TO_CLIENT = new ArrayDeque<>();
    private static int clientInputDepth;

    private StandInNetwork() {
    }

    /** A type registered again (the mod constructed again in tests) replaces the earlier registration. */
    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        REGISTRATIONS.put(type.id(), new Registration<>(codec, handler, toServer));
    }

    /** Forgets registrations and the client connection. */
    public static void reset() { REGISTRATIONS.clear(); TO_CLIENT.clear(); clientPlayer = null; localPlayer = null; }

    /** Runs the client handler now, or, during client input, queues it until that input returns. */
    public static void toClient(CustomPacketPayload payload) {
        if (clientInputDepth > 0) TO_CLIENT.add(payload); else handle(payload, localPlayer);
    }

    /** Runs one client input (Minecraft.click/key/...), then hands the client what the server sent meanwhile, in order. */
    public static <R> R clientInput(Supplier<R> input) {
        R result;
        clientInputDepth++;
        try {
            result = input.get();
        } finally {
            clientInputDepth--;
        }
        if (clientInputDepth == 0) for (CustomPacketPayload p; (p = TO_CLIENT.poll()) != null; ) handle(p, localPlayer);
        return result;
    }

    /**
     * Encodes the payload with its registered codec into a RegistryFriendlyByteBuf, decodes it again and checks that
     * the decoder read every byte (vanilla rejects leftovers). Throws for an unregistered type or the wrong direction.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T roundTrip(T payload, boolean toServer, RegistryAccess registryAccess) {
        Registration<T> reg = (Registration<T>) REGISTRATIONS.get(payload.type().id());
        if (reg == null) throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        if (reg.toServer() != toServer) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the " + (toServer ? "server" : "client"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        reg.codec().encode(buf, payload);
        T decoded = reg.codec().decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return decoded;
    }

    /** Runs the registered handler for a payload that already went through roundTrip, with player() = player. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void handle(T payload, Player player) {
        Registration<T> reg = (Registration<T>) REGISTRATIONS.get(payload.type().id());
        reg.handler().handle(payload, new IPayloadContext() {
            @Override public CompletableFuture<Void> enqueueWork(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
            @Override public Player player() { return player; }
        });
    }
}
