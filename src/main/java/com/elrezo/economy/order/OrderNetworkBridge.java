/*
 * A static table of hooks through which order code can open or refresh a player's order screen and
 * send create, fulfill, claim and cancel results without referring to the packet layer directly.
 * Some other part of the program installs each function through its setter. Each send method then
 * forwards its player and payload to the matching function. A call made before its setter has run,
 * or after the hook was set to null, is dropped without any error. The fields are static and
 * shared by all callers, and each setter replaces the previous function.
 */
package com.elrezo.economy.order;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public class OrderNetworkBridge {
    /**
     * Each hook stays null until its setter is called. The send methods check for null instead of
     * requiring setup first.
     */
    private static BiConsumer<ServerPlayer, OrdersSnapshot> openOrdersFn;
    private static BiConsumer<ServerPlayer, OrdersSnapshot> refreshOrdersFn;
    private static BiConsumer<ServerPlayer, OrderPackets.CreateOrderResultPayload> createResultFn;
    private static BiConsumer<ServerPlayer, OrderPackets.FulfillOrderResultPayload> fulfillResultFn;
    private static BiConsumer<ServerPlayer, OrderPackets.ClaimOrderItemsResultPayload> claimResultFn;
    private static BiConsumer<ServerPlayer, OrderPackets.CancelOrderResultPayload> cancelResultFn;

    public static void setOpenOrdersFn(BiConsumer<ServerPlayer, OrdersSnapshot> fn) {
        openOrdersFn = fn;
    }

    /**
     * Does nothing while no open function is installed, so the player sees no screen and gets no
     * error.
     */
    public static void openOrders(ServerPlayer player, OrdersSnapshot snapshot) {
        if (openOrdersFn != null) {
            openOrdersFn.accept(player, snapshot);
        }
    }

    /**
     * The refresh hook is separate from the open hook, so the two snapshot deliveries can be
     * handled differently even though they carry the same type.
     */
    public static void setRefreshOrdersFn(BiConsumer<ServerPlayer, OrdersSnapshot> fn) {
        refreshOrdersFn = fn;
    }

    /**
     * Same null rule as openOrders: without an installed function, the refresh is silently
     * skipped.
     */
    public static void refreshOrders(ServerPlayer player, OrdersSnapshot snapshot) {
        if (refreshOrdersFn != null) {
            refreshOrdersFn.accept(player, snapshot);
        }
    }

    public static void setCreateResultFn(BiConsumer<ServerPlayer, OrderPackets.CreateOrderResultPayload> fn) {
        createResultFn = fn;
    }

    /**
     * Forwards the result of an order-creation attempt to the installed function, if there is one.
     */
    public static void sendCreateResult(ServerPlayer player, OrderPackets.CreateOrderResultPayload payload) {
        if (createResultFn != null) {
            createResultFn.accept(player, payload);
        }
    }

    public static void setFulfillResultFn(BiConsumer<ServerPlayer, OrderPackets.FulfillOrderResultPayload> fn) {
        fulfillResultFn = fn;
    }

    /**
     * Forwards the result of a delivery attempt to the installed function, if there is one.
     */
    public static void sendFulfillResult(ServerPlayer player, OrderPackets.FulfillOrderResultPayload payload) {
        if (fulfillResultFn != null) {
            fulfillResultFn.accept(player, payload);
        }
    }

    public static void setClaimResultFn(BiConsumer<ServerPlayer, OrderPackets.ClaimOrderItemsResultPayload> fn) {
        claimResultFn = fn;
    }

    /**
     * Forwards the result of a claim attempt to the installed function, if there is one.
     */
    public static void sendClaimResult(ServerPlayer player, OrderPackets.ClaimOrderItemsResultPayload payload) {
        if (claimResultFn != null) {
            claimResultFn.accept(player, payload);
        }
    }

    public static void setCancelResultFn(BiConsumer<ServerPlayer, OrderPackets.CancelOrderResultPayload> fn) {
        cancelResultFn = fn;
    }

    /**
     * Forwards the result of a cancel attempt to the installed function, if there is one. Like the
     * other send methods, it returns silently when unset.
     */
    public static void sendCancelResult(ServerPlayer player, OrderPackets.CancelOrderResultPayload payload) {
        if (cancelResultFn != null) {
            cancelResultFn.accept(player, payload);
        }
    }
}
