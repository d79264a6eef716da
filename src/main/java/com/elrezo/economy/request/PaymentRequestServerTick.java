package com.elrezo.economy.request;

import com.elrezo.economy.MiguelEconomy;

import net.minecraft.server.MinecraftServer;

/** Server tick hook that expires payment requests even when no command comes by. */
public final class PaymentRequestServerTick {
    private PaymentRequestServerTick() {
    }

    public static void onServerTick(MinecraftServer server) {
        // sweep returns at once when nothing is pending, so running it every tick costs nothing.
        if (!MiguelEconomy.isInitialized()) return;
        MiguelEconomy.getPaymentRequestService().sweep(server);
    }
}
