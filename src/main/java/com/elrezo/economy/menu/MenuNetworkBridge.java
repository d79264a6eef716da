/*
 * Holds one callback that delivers a main menu snapshot to a player; openMenu silently does
 * nothing until setOpenMenuFn has stored one, and each later call replaces the stored callback.
 */
package com.elrezo.economy.menu;

import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public class MenuNetworkBridge {

    private static BiConsumer<ServerPlayer, MenuPackets.MenuSnapshotPayload> openMenuFn;

    public static void setOpenMenuFn(final BiConsumer<ServerPlayer, MenuPackets.MenuSnapshotPayload> fn) {
        openMenuFn = fn;
    }

    public static void openMenu(final ServerPlayer player, final MenuPackets.MenuSnapshotPayload snapshot) {
        if (openMenuFn != null) {
            openMenuFn.accept(player, snapshot);
        }
    }
}
