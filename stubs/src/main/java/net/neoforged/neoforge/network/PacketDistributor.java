// Stand-in for NeoForge's PacketDistributor (host API; not the real class): sends payloads through their codecs to a player or the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /**
     * Each payload goes encode→decode, lands in player.receivedPayloads(), and when the client plays as this player
     * its client handler runs with the client's LocalPlayer (after the client's current input, if any).
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(player, payload);
        for (CustomPacketPayload p : payloads) deliver(player, p);
    }

    private static void deliver(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = StandInNetwork.roundTrip(payload, false, player.getServer().registryAccess());
        player.receivedPayloads().add(decoded);
        if (StandInNetwork.clientPlayer == player) StandInNetwork.toClient(decoded);
    }

    /** From the client: encode→decode, then the server handler with player() = the player the client plays as. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player = StandInNetwork.clientPlayer;
        if (player == null) throw new IllegalStateException("No client is connected (Minecraft.connectAs)");
        toServer(player, payload);
        for (CustomPacketPayload p : payloads) toServer(player, p);
    }

    private static void toServer(ServerPlayer player, CustomPacketPayload payload) {
        StandInNetwork.handle(StandInNetwork.roundTrip(payload, true, player.getServer().registryAccess()), player);
    }
}
