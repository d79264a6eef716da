/*
 * Routes an NPC ability to the screen it opens. Each openable kind builds a snapshot from its
 * service and sends it through the matching network bridge, and menuLabel supplies the button text
 * for the multi-ability menu. A shop ability either carries its items inline or refers to a
 * category that must still be found, and orders open only when the config enables them. When a
 * check fails, the player gets a chat message and nothing is opened.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopSnapshot;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Opens a specific NPC ability for a player. Shared by single-ability NPCs (opened directly by
 * {@link NpcInteractionHandler}) and multi-ability NPCs (opened from the NPC menu selection).
 */
public final class NpcAbilityOpener {

    private NpcAbilityOpener() {
    }

    /**
     * Pattern matching on the ability's record type picks the opener; the banker, market and
     * orders cases need only the player.
     */
    public static void open(ServerPlayer player, NpcAbility ability) {
        switch (ability) {
            case NpcAbility.ShopAbility shop -> openShop(player, shop);
            case NpcAbility.BankerAbility banker -> openBanker(player);
            case NpcAbility.MarketAbility market -> openMarket(player);
            case NpcAbility.OrdersAbility orders -> openOrders(player);
            default -> {
                // Non-openable abilities are ignored.
            }
        }
    }

    private static void openShop(ServerPlayer player, NpcAbility.ShopAbility shop) {
        ShopSnapshot snapshot;
        // An inline shop builds its snapshot from the name and items held in the ability itself.
        // Any other shop looks up its category by id, and that lookup can return null.
        if (shop.isInline()) {
            snapshot = MiguelEconomy.getShopActionHandler().createInlineSnapshot(
                    player, shop.shopName(), shop.items());
        } else {
            ShopCategory category = MiguelEconomy.getShopService().getCategory(shop.categoryId());
            if (category == null) {
                player.sendSystemMessage(Component.literal("This shop is not available right now."));
                return;
            }
            snapshot = MiguelEconomy.getShopActionHandler().createSnapshotForCategory(player, category);
        }

        ShopNetworkBridge.openShop(player, snapshot);
    }

    private static void openBanker(ServerPlayer player) {
        NpcNetworkBridge.openBanker(player, NpcBankerHandler.createSnapshot(player));
    }

    private static void openMarket(ServerPlayer player) {
        MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
        MarketNetworkBridge.openMarket(player, snapshot);
    }

    private static void openOrders(ServerPlayer player) {
        // The orders flag is checked each time the screen is opened, so turning it off also blocks
        // NPCs that are configured with an orders ability.
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
            player.sendSystemMessage(Component.literal("Orders are disabled."));
            return;
        }

        OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
        OrderNetworkBridge.openOrders(player, snapshot);
    }

    static String menuLabel(NpcAbility ability) {
        return switch (ability) {
            // An inline shop is labelled with its own name, category shops share the generic
            // label, and an unrecognised kind gets a fallback label instead of failing.
            case NpcAbility.ShopAbility shop -> shop.isInline() ? shop.shopName() : "Shop";
            case NpcAbility.BankerAbility banker -> "Banker";
            case NpcAbility.MarketAbility market -> "Market";
            case NpcAbility.OrdersAbility orders -> "Orders";
            default -> "Unknown";
        };
    }
}
