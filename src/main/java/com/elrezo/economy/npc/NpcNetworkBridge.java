/*
 * Separates NPC server logic from the networking layer. Setup code installs one send function per
 * message kind, and each public send method forwards to it. Until a function is installed, calls
 * to it are dropped without error, so installation has to happen before NPCs are used.
 */
package com.elrezo.economy.npc;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

/** Holds the NPC network send functions; each call does nothing until its function is set. */
public class NpcNetworkBridge {

    /**
     * Each field holds the sender for one message kind; null means it has not been installed.
     */
    private static BiConsumer<ServerPlayer, NpcPackets.NpcMenuSnapshotPayload> openNpcMenuFn;
    private static BiConsumer<ServerPlayer, NpcPackets.NpcBankerSnapshotPayload> openBankerFn;
    private static BiConsumer<ServerPlayer, NpcPackets.NpcBankerSnapshotPayload> refreshBankerFn;
    private static BiConsumer<ServerPlayer, NpcPackets.NpcBankerResultPayload> bankerResultFn;

    public static void setOpenNpcMenuFn(BiConsumer<ServerPlayer, NpcPackets.NpcMenuSnapshotPayload> fn) {
        openNpcMenuFn = fn;
    }

    public static void openNpcMenu(ServerPlayer player, NpcPackets.NpcMenuSnapshotPayload payload) {
        if (openNpcMenuFn != null) {
            openNpcMenuFn.accept(player, payload);
        }
    }

    public static void setOpenBankerFn(BiConsumer<ServerPlayer, NpcPackets.NpcBankerSnapshotPayload> fn) {
        openBankerFn = fn;
    }

    public static void openBanker(ServerPlayer player, NpcPackets.NpcBankerSnapshotPayload payload) {
        if (openBankerFn != null) {
            openBankerFn.accept(player, payload);
        }
    }

    public static void setRefreshBankerFn(BiConsumer<ServerPlayer, NpcPackets.NpcBankerSnapshotPayload> fn) {
        refreshBankerFn = fn;
    }

    /**
     * Used after every banker operation to update a screen that is already open, whereas
     * openBanker is what opens it.
     */
    public static void refreshBanker(ServerPlayer player, NpcPackets.NpcBankerSnapshotPayload payload) {
        if (refreshBankerFn != null) {
            refreshBankerFn.accept(player, payload);
        }
    }

    public static void setBankerResultFn(BiConsumer<ServerPlayer, NpcPackets.NpcBankerResultPayload> fn) {
        bankerResultFn = fn;
    }

    public static void sendBankerResult(ServerPlayer player, NpcPackets.NpcBankerResultPayload payload) {
        if (bankerResultFn != null) {
            bankerResultFn.accept(player, payload);
        }
    }
}
