/*
 * Keeps three static send functions, one each for opening the market screen, refreshing it and
 * reporting a purchase result. Each send method does nothing until its matching setter has
 * installed a function, and a later setter call replaces the earlier one. Every caller in the
 * process shares these slots.
 */
package com.elrezo.economy.market;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Bridge for server-to-client market communication; senders are registered elsewhere.
 */
public class MarketNetworkBridge {
    private static BiConsumer<ServerPlayer, MarketSnapshot> openMarketFn;
    private static BiConsumer<ServerPlayer, MarketSnapshot> refreshMarketFn;
    private static BiConsumer<ServerPlayer, MarketPackets.MarketBuyResultPayload> buyResultFn;

    public static void setOpenMarketFn(BiConsumer<ServerPlayer, MarketSnapshot> fn) {
        openMarketFn = fn;
    }

    /**
     * While openMarketFn is unset, the call is silently dropped and nothing reaches the player.
     */
    public static void openMarket(ServerPlayer player, MarketSnapshot snapshot) {
        if (openMarketFn != null) {
            openMarketFn.accept(player, snapshot);
        }
    }

    public static void setRefreshMarketFn(BiConsumer<ServerPlayer, MarketSnapshot> fn) {
        refreshMarketFn = fn;
    }

    public static void refreshMarket(ServerPlayer player, MarketSnapshot snapshot) {
        if (refreshMarketFn != null) {
            refreshMarketFn.accept(player, snapshot);
        }
    }

    public static void setBuyResultFn(BiConsumer<ServerPlayer, MarketPackets.MarketBuyResultPayload> fn) {
        buyResultFn = fn;
    }

    public static void sendBuyResult(ServerPlayer player, MarketPackets.MarketBuyResultPayload payload) {
        if (buyResultFn != null) {
            buyResultFn.accept(player, payload);
        }
    }
}
