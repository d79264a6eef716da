/*
 * Builds the main menu snapshot for a player and routes the player's section choice to the shop,
 * market or orders screen. createSnapshot reads the balance, currency symbol and money style from
 * the economy service and lists four sections in a fixed order, the last always disabled.
 * handleSelect checks the menu config flag first, then reuses the same enabled checks before
 * asking the matching bridge to open a screen built from that feature's own snapshot. Both rely on
 * MiguelEconomy's static services being reachable when called.
 */
package com.elrezo.economy.menu;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.shop.ShopNetworkBridge;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public final class MenuActionHandler {

    /**
     * Section ids travel to the client in MenuSection.id and come back in
     * MenuSelectPayload.sectionId; handleSelect switches on these same values, so renumbering one
     * breaks the match with clients that send the old id.
     */
    public static final int SECTION_SHOP   = 0;
    public static final int SECTION_MARKET = 1;
    public static final int SECTION_ORDERS = 2;
    public static final int SECTION_SOON   = 3;

    private MenuActionHandler() {}

    public static MenuPackets.MenuSnapshotPayload createSnapshot(final ServerPlayer player) {
        final List<MenuPackets.MenuSection> sections = List.of(
                shopSection(),
                marketSection(),
                ordersSection(),
                new MenuPackets.MenuSection(SECTION_SOON, "SOON", false, "Coming soon..."));
        return new MenuPackets.MenuSnapshotPayload(
                MiguelEconomy.getEconomyService().getBalance(player.getUUID()),
                MiguelEconomy.getEconomyService().getConfig().getCurrencySymbol(),
                MiguelEconomy.getEconomyService().moneyStyle(),
                sections);
    }

    public static void handleSelect(final ServerPlayer player, final int sectionId) {
        if (!MiguelEconomy.getEconomyService().getConfig().isMenuCommandEnabled()) {
            return;
        }
        // SECTION_SOON and any other id outside 0 to 2 sent by the client fall into the empty
        // default and do nothing.
        switch (sectionId) {
            case SECTION_SHOP -> {
                if (isShopEnabled()) {
                    ShopNetworkBridge.openShop(player, MiguelEconomy.getShopActionHandler().createSnapshot(player));
                }
            }
            case SECTION_MARKET -> {
                if (isMarketEnabled()) {
                    MarketNetworkBridge.openMarket(player, MiguelEconomy.getMarketActionHandler().createSnapshot(player));
                }
            }
            case SECTION_ORDERS -> {
                if (isOrdersEnabled()) {
                    OrderNetworkBridge.openOrders(player, MiguelEconomy.getOrderActionHandler().createSnapshot(player));
                }
            }
            default -> {
            }
        }
    }

    /**
     * The shop has two disabled notes: flag off gives "Disabled on this server", while flag on but
     * not initialized or without categories gives "No shops are loaded". An enabled section always
     * carries an empty note.
     */
    private static MenuPackets.MenuSection shopSection() {
        if (!MiguelEconomy.getEconomyService().getConfig().isShopCommandEnabled()) {
            return new MenuPackets.MenuSection(SECTION_SHOP, "Shop", false, "Disabled on this server");
        }
        final boolean enabled = isShopEnabled();
        return new MenuPackets.MenuSection(SECTION_SHOP, "Shop", enabled, enabled ? "" : "No shops are loaded");
    }

    private static MenuPackets.MenuSection marketSection() {
        final boolean enabled = isMarketEnabled();
        return new MenuPackets.MenuSection(SECTION_MARKET, "Market", enabled, enabled ? "" : "Disabled on this server");
    }

    private static MenuPackets.MenuSection ordersSection() {
        final boolean enabled = isOrdersEnabled();
        return new MenuPackets.MenuSection(SECTION_ORDERS, "Orders", enabled, enabled ? "" : "Disabled on this server");
    }

    /**
     * The && chain short-circuits, so getShopService is reached only once the config flag is on
     * and MiguelEconomy reports it is initialized.
     */
    private static boolean isShopEnabled() {
        return MiguelEconomy.getEconomyService().getConfig().isShopCommandEnabled()
                && MiguelEconomy.isInitialized()
                && MiguelEconomy.getShopService().hasCategories();
    }

    private static boolean isMarketEnabled() {
        return MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled();
    }

    /**
     * Orders count as enabled only when both the orders command flag and the general orders flag
     * are on.
     */
    private static boolean isOrdersEnabled() {
        return MiguelEconomy.getEconomyService().getConfig().isOrdersCommandEnabled()
                && MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled();
    }
}
