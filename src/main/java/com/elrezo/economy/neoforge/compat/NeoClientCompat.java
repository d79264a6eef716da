/*
 * Sends a custom payload from the client to the server through NeoForge's packet distributor,
 * keeping that networking call in one place.
 */
package com.elrezo.economy.neoforge.compat;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NeoClientCompat {

    private NeoClientCompat() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
