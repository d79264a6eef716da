/*
 * Forwards shop screen requests to callbacks installed at runtime. There is one static setter and
 * one forwarding method for each of three actions: opening a shop, refreshing it, and opening the
 * shop block configuration. Each forwarding method passes the player and the snapshot or payload
 * to its callback. A call made before its setter has run does nothing, and calling a setter again
 * replaces the earlier callback.
 */
package com.elrezo.economy.shop;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public class ShopNetworkBridge {
    private static BiConsumer<ServerPlayer, ShopSnapshot> openShopFn;
    private static BiConsumer<ServerPlayer, ShopSnapshot> refreshShopFn;
    private static BiConsumer<ServerPlayer, ShopPackets.ShopBlockConfigSnapshotPayload> openShopBlockConfigFn;

    public static void setOpenShopFn(BiConsumer<ServerPlayer, ShopSnapshot> fn) {
        openShopFn = fn;
    }

    public static void openShop(ServerPlayer player, ShopSnapshot snapshot) {
        if (openShopFn != null) {
            openShopFn.accept(player, snapshot);
        }
    }

    public static void setRefreshShopFn(BiConsumer<ServerPlayer, ShopSnapshot> fn) {
        refreshShopFn = fn;
    }

    public static void refreshShop(ServerPlayer player, ShopSnapshot snapshot) {
        if (refreshShopFn != null) {
            refreshShopFn.accept(player, snapshot);
        }
    }

    public static void setOpenShopBlockConfigFn(BiConsumer<ServerPlayer, ShopPackets.ShopBlockConfigSnapshotPayload> fn) {
        openShopBlockConfigFn = fn;
    }

    public static void openShopBlockConfig(ServerPlayer player, ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        if (openShopBlockConfigFn != null) {
            openShopBlockConfigFn.accept(player, payload);
        }
    }
}
