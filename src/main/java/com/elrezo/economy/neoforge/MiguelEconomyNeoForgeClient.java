/*
 * Client-side receivers that turn server payloads into screens. Snapshot handlers update the
 * matching screen in place when it is already open, and otherwise open a new one whose action
 * callbacks each forward their packet unchanged to the server through NeoClientCompat. Result
 * handlers deliver only to an open screen of the right type and drop the payload otherwise. The
 * NPC menu and main menu handlers always open a fresh screen.
 */
package com.elrezo.economy.neoforge;

import com.elrezo.economy.client.market.MarketScreen;
import com.elrezo.economy.client.menu.MenuScreen;
import com.elrezo.economy.client.npc.BankerScreen;
import com.elrezo.economy.client.npc.NpcMenuScreen;
import com.elrezo.economy.client.order.OrdersScreen;
import com.elrezo.economy.client.shop.ShopBlockConfigScreen;
import com.elrezo.economy.client.shop.ShopScreen;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.menu.MenuPackets;
import com.elrezo.economy.neoforge.compat.NeoClientCompat;
import com.elrezo.economy.npc.NpcPackets;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.shop.ShopPackets;

import net.minecraft.client.Minecraft;

public class MiguelEconomyNeoForgeClient {

    /**
     * Updating an open ShopScreen keeps the same screen object; the two sending lambdas are
     * created only when a new screen is opened.
     */
    public static void handleShopSnapshot(final ShopPackets.ShopSnapshotPayload payload) {
        if (Minecraft.getInstance().screen instanceof ShopScreen screen) {
            screen.updateSnapshot(payload.snapshot());
        } else {
            Minecraft.getInstance().setScreen(new ShopScreen(
                    payload.snapshot(),
                    action -> NeoClientCompat.sendToServer(action),
                    request -> NeoClientCompat.sendToServer(request)
            ));
        }
    }

    /**
     * A price history reply that arrives after the player has left the shop screen is dropped.
     */
    public static void handlePriceHistoryResponse(final ShopPackets.PriceHistoryResponsePayload payload) {
        if (Minecraft.getInstance().screen instanceof ShopScreen screen) {
            screen.updatePriceHistory(payload);
        }
    }

    /**
     * Same update-or-open pattern, but the whole payload is passed on rather than an inner
     * snapshot.
     */
    public static void handleShopBlockConfigSnapshot(final ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        if (Minecraft.getInstance().screen instanceof ShopBlockConfigScreen screen) {
            screen.updateSnapshot(payload);
        } else {
            Minecraft.getInstance().setScreen(new ShopBlockConfigScreen(
                    payload,
                    select -> NeoClientCompat.sendToServer(select)));
        }
    }

    public static void handleMarketSnapshot(final MarketPackets.MarketSnapshotPayload payload) {
        if (Minecraft.getInstance().screen instanceof MarketScreen screen) {
            screen.updateSnapshot(payload.snapshot());
        } else {
            // Each of the four callbacks forwards its packet as received, so MarketScreen alone
            // decides what is sent and when.
            Minecraft.getInstance().setScreen(new MarketScreen(
                    payload.snapshot(),
                    buy -> NeoClientCompat.sendToServer(buy),
                    request -> NeoClientCompat.sendToServer(request),
                    create -> NeoClientCompat.sendToServer(create),
                    manage -> NeoClientCompat.sendToServer(manage)
            ));
        }
    }

    /**
     * Buy results reach only an open MarketScreen; if another screen is showing, the result is
     * discarded.
     */
    public static void handleMarketBuyResult(final MarketPackets.MarketBuyResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof MarketScreen screen) {
            screen.handleBuyResult(payload);
        }
    }

    public static void handleMarketActionResult(final MarketPackets.MarketActionResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof MarketScreen screen) {
            screen.handleActionResult(payload);
        }
    }

    public static void handleOrdersSnapshot(final OrderPackets.OrdersSnapshotPayload payload) {
        if (Minecraft.getInstance().screen instanceof OrdersScreen screen) {
            screen.updateSnapshot(payload.snapshot());
        } else {
            // One callback per orders action (request, create, fulfill, claim, cancel), each
            // forwarding its packet unchanged.
            Minecraft.getInstance().setScreen(new OrdersScreen(
                    payload.snapshot(),
                    request -> NeoClientCompat.sendToServer(request),
                    create -> NeoClientCompat.sendToServer(create),
                    fulfill -> NeoClientCompat.sendToServer(fulfill),
                    claim -> NeoClientCompat.sendToServer(claim),
                    cancel -> NeoClientCompat.sendToServer(cancel)
            ));
        }
    }

    /**
     * Each order result has its own OrdersScreen method and, like the market results, is ignored
     * when no OrdersScreen is open.
     */
    public static void handleCreateOrderResult(final OrderPackets.CreateOrderResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof OrdersScreen screen) {
            screen.handleCreateResult(payload);
        }
    }

    public static void handleFulfillOrderResult(final OrderPackets.FulfillOrderResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof OrdersScreen screen) {
            screen.handleFulfillResult(payload);
        }
    }

    public static void handleClaimOrderItemsResult(final OrderPackets.ClaimOrderItemsResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof OrdersScreen screen) {
            screen.handleClaimResult(payload);
        }
    }

    public static void handleCancelOrderResult(final OrderPackets.CancelOrderResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof OrdersScreen screen) {
            screen.handleCancelResult(payload);
        }
    }

    /**
     * Unlike the other snapshots, this replaces whatever screen is open, including an existing
     * NpcMenuScreen, rather than updating it.
     */
    public static void handleNpcMenuSnapshot(final NpcPackets.NpcMenuSnapshotPayload payload) {
        Minecraft.getInstance().setScreen(new NpcMenuScreen(
                payload, select -> NeoClientCompat.sendToServer(select)));
    }

    public static void handleNpcBankerSnapshot(final NpcPackets.NpcBankerSnapshotPayload payload) {
        if (Minecraft.getInstance().screen instanceof BankerScreen screen) {
            screen.updateSnapshot(payload);
        } else {
            Minecraft.getInstance().setScreen(new BankerScreen(
                    payload,
                    depositAll -> NeoClientCompat.sendToServer(depositAll),
                    withdraw -> NeoClientCompat.sendToServer(withdraw)
            ));
        }
    }

    /**
     * The banker result reaches the screen as a success flag and a message; it is dropped if the
     * banker screen has been closed.
     */
    public static void handleNpcBankerResult(final NpcPackets.NpcBankerResultPayload payload) {
        if (Minecraft.getInstance().screen instanceof BankerScreen screen) {
            screen.showResult(payload.success(), payload.message());
        }
    }

    /**
     * A main menu snapshot always opens a new MenuScreen; its callback forwards the screen's
     * selection packet to the server.
     */
    public static void handleMenuSnapshot(final MenuPackets.MenuSnapshotPayload payload) {
        Minecraft.getInstance().setScreen(new MenuScreen(
                payload, select -> NeoClientCompat.sendToServer(select)));
    }
}
