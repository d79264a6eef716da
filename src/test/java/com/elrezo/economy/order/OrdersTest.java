/*
 * Drives the player order board end to end on a TestGame server. Commands and screen clicks on the
 * client side send payloads that the order service handles, and each test then checks balances,
 * inventories, result payloads and the service's stored orders. A buyer posts an order with money
 * held as a reserve plus a creation tax, other players deliver items against it for pay, and the
 * buyer then claims the items or cancels. Every test builds its own game in the per-test temporary
 * directory, so orders and accounts never carry across tests; the restart test reopens that same
 * directory.
 */
package com.elrezo.economy.order;

import static com.elrezo.economy.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.TestGame;
import com.elrezo.economy.client.order.OrdersScreen;
import com.elrezo.economy.order.OrderPackets.CreateOrderRequestPayload;
import com.elrezo.economy.order.OrderPackets.CreateOrderResultPayload;
import com.elrezo.economy.order.OrderPackets.FulfillOrderRequestPayload;
import com.elrezo.economy.order.OrderPackets.FulfillOrderResultPayload;
import com.elrezo.economy.order.OrderPackets.OrdersSnapshotPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The order jobs through /orders, /order, the orders screen (clicked at its layout on the 427x240
 * GUI: panel at x 1, y 4; first row at y 80; modal at x 78, y 45) and the payloads it sends. A 10%
 * creation tax with no tax-free orders keeps the sums plain.
 */
class OrdersTest {
    /**
     * At 10%, an order of 10 diamonds at $5 costs a $50 reserve plus $5 tax, taking a balance from
     * 1000 to 945.
     */
    private static final String[] TAXED = {"orders_tax_free_listing = 0", "orders_creation_tax_percent = 10"};

    @TempDir
    Path dir;
    private TestGame game;

    /**
     * The service returns every order this player may see on the board, so the buyer filter keeps
     * only the orders the player posted.
     */
    private List<PlayerOrder> orders(ServerPlayer player) throws Exception {
        return MiguelEconomy.getOrderService().getOrdersForSnapshot(game.server, player.getUUID())
                .stream().filter(o -> o.getBuyerUuid().equals(player.getUUID())).toList();
    }

    /** The buyer's client sends a create request for diamonds, as the screen's Create button does. */
    private String order(ServerPlayer buyer, int quantity, long price) throws Exception {
        // Payloads go out as whichever player playAs last chose, so the buyer is selected first.
        playAs(buyer);
        send(new CreateOrderRequestPayload(stack("diamond", 1), quantity, price));
        List<PlayerOrder> orders = orders(buyer);
        // Null means the create request was refused. When the buyer already has orders, the first
        // one returned may be an older order rather than the new one.
        return orders.isEmpty() ? null : orders.get(0).getId();
    }

    @Test
    void ordersAndOrderOpenTheScreenOrRefuseAsConfigured() throws Exception {
        game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice", 0);
        Minecraft mc = playAs(alice);
        assertEquals(1, game.run(alice, "/orders"));
        assertInstanceOf(OrdersScreen.class, mc.screen);
        // Rendering at the client's 427x240 size runs the layout once. Clearing the screen
        // afterward makes the next check prove that /order opened a new screen.
        mc.renderScreen(427, 240);
        mc.setScreen(null);
        assertEquals(1, game.run(alice, "/order"));
        assertInstanceOf(OrdersScreen.class, mc.screen);
        // With the command disabled, the board is reachable only through an NPC, so the command
        // returns 0 and says so.
        game.configure("orders_command_enabled = false");
        assertEquals(0, game.run(alice, "/orders"));
        assertEquals("Orders can only be used at an Orders NPC.", lastMessage(alice));
        game.configure("orders_enabled = false");
        assertEquals(0, game.run(alice, "/order"));
        assertEquals("Orders are disabled.", lastMessage(alice));
    }

    @Test
    void screenCreatesAnOrderReservingMoneyAndChargingTax() throws Exception {
        game = TestGame.withConfig(dir, TAXED);
        ServerPlayer alice = game.join("Alice", 1000);
        Minecraft mc = playAs(alice);
        game.run(alice, "/orders");
        mc.click(210, 40);   // Create tab
        // Focuses the item search box so the typed query filters the catalog.
        mc.click(100, 66);
        mc.type("minecraft:diamond diamond");
        mc.click(23, 88);    // first catalog cell
        // Quantity 10, then price per item 5.
        fill(350, 118, "10");
        fill(350, 142, "5");
        mc.click(360, 220);  // Create Order
        // The result's message is passed as the failure text in case creation did not succeed.
        assertTrue(lastPayload(alice, CreateOrderResultPayload.class).success(), lastPayload(alice, CreateOrderResultPayload.class).message());
        assertEquals(1000 - 50 - 5, balance(alice));
        PlayerOrder order = orders(alice).get(0);
        assertEquals("minecraft:diamond", order.getItemId());
        assertEquals(10, order.getRemainingQuantity());
        assertEquals(5, order.getCreationTaxAmount());
    }

    @Test
    void anotherPlayerFulfilsPartlyThenFullyAndTheBuyerClaims() throws Exception {
        game = TestGame.withConfig(dir, TAXED);
        ServerPlayer alice = game.join("Alice", 1000);
        order(alice, 10, 5);
        ServerPlayer bob = game.join("Bob", 0, stack("diamond", 10));
        Minecraft mc = playAs(bob);
        game.run(bob, "/orders");
        mc.click(375, 92);   // FILL on the first row
        // Delivering 4 of the 10 at $5 pays Bob $20 and takes 4 diamonds.
        fill(200, 150, "4");
        mc.click(295, 177);  // Deliver
        assertEquals(20, balance(bob));
        assertEquals(6, count(bob, "diamond"));
        mc.click(375, 92);   // FILL again: the amount offered is the 6 still needed
        mc.click(295, 177);
        // The remaining 6 at $5 add $30, for $50 in all.
        assertEquals(50, balance(bob));
        assertEquals(0, count(bob, "diamond"));
        assertTrue(lastPayload(bob, FulfillOrderResultPayload.class).success());
        mc = playAs(alice);
        game.run(alice, "/orders");
        mc.click(130, 40);   // My Orders
        // Claiming the 10 delivered diamonds of a fully filled order removes the order from the
        // board.
        mc.click(328, 92);   // CLAIM
        assertEquals(10, count(alice, "diamond"));
        assertTrue(orders(alice).isEmpty());
    }

    @Test
    void screenCancelRefundsReserveAndTaxOfAnUntouchedOrder() throws Exception {
        game = TestGame.withConfig(dir, TAXED);
        ServerPlayer alice = game.join("Alice", 1000);
        order(alice, 10, 5);
        assertEquals(945, balance(alice));
        Minecraft mc = playAs(alice);
        game.run(alice, "/orders");
        mc.click(130, 40);   // My Orders
        mc.click(375, 92);   // CANCEL
        mc.click(295, 177);  // Confirm
        // Nothing was delivered, so both the $50 reserve and the $5 tax come back.
        assertEquals(1000, balance(alice));
        assertTrue(orders(alice).isEmpty());
    }

    @Test
    void orderCancelFromChatKeepsTheTaxOnceDelivered() throws Exception {
        game = TestGame.withConfig(dir, TAXED);
        ServerPlayer alice = game.join("Alice", 1000);
        // 2 diamonds at $50 reserve $100 and take $10 of tax.
        String id = order(alice, 2, 50);
        ServerPlayer bob = game.join("Bob", 0, stack("diamond", 1));
        playAs(bob);
        // The arguments are the order id, the price per item Bob expects and the quantity he
        // delivers.
        send(new FulfillOrderRequestPayload(id, 50, 1));
        assertEquals(1, game.run(alice, "/order cancel " + id));
        // After one delivery, cancelling returns only the $50 reserve for the undelivered diamond;
        // the $10 tax stays spent.
        assertEquals(1000 - 110 + 50, balance(alice));
        assertTrue(lastMessage(alice).contains("Creation tax was not refunded"), lastMessage(alice));
        // The delivered diamond stays stored on the order for Alice to claim.
        assertEquals(1, orders(alice).get(0).getStoredQuantity());
    }

    @Test
    void createAndFulfilRefusals() throws Exception {
        game = TestGame.withConfig(dir, "orders_max_concurrent_orders_per_player = 1", "orders_max_quantity_per_order = 64",
                "orders_min_price_per_item = 2", "orders_max_price_per_item = 100", "orders_tax_free_listing = 0");
        ServerPlayer alice = game.join("Alice", 100);
        assertNull(order(alice, 65, 5));
        assertEquals("Quantity cannot exceed 64.", lastPayload(alice, CreateOrderResultPayload.class).message());
        order(alice, 1, 1);
        assertEquals("Price per item must be at least $2.", lastPayload(alice, CreateOrderResultPayload.class).message());
        order(alice, 1, 101);
        assertEquals("Price per item cannot exceed $100.", lastPayload(alice, CreateOrderResultPayload.class).message());
        order(alice, 50, 2);
        // 50 x $2 is a $100 reserve, yet the message asks for $102, so the default tax setting
        // adds $2.
        assertEquals("Insufficient coins. You need $102.", lastPayload(alice, CreateOrderResultPayload.class).message());
        String id = order(alice, 10, 2);
        assertNotNull(id);
        // The order accepted on the line before already fills the one-order limit.
        order(alice, 1, 2);
        assertEquals("You have reached the active order limit of 1.", lastPayload(alice, CreateOrderResultPayload.class).message());
        // Alice is still the active player, so she is trying to deliver to her own order.
        send(new FulfillOrderRequestPayload(id, 2, 1));
        assertEquals("You cannot fulfill your own order.", lastPayload(alice, FulfillOrderResultPayload.class).message());
        ServerPlayer bob = game.join("Bob", 0, stack("diamond", 5));
        playAs(bob);
        // Bob expects $3 against the order's $2 price, so the server refuses and keeps his
        // diamonds.
        send(new FulfillOrderRequestPayload(id, 3, 1));
        assertEquals("Order price changed. Please try again.", lastPayload(bob, FulfillOrderResultPayload.class).message());
        assertEquals(5, count(bob, "diamond"));
        // Only the $20 reserve of the 10 x $2 order was taken; no tax was charged on it.
        assertEquals(100 - 20 - 0, balance(alice));
    }

    @Test
    void anUnreadableOrdersFileIsKeptAndNoOrderIsTaken() throws Exception {
        game = TestGame.withConfig(dir, TAXED);
        Path file = TestGame.configDir(dir).resolve("data/player_orders.json");
        Files.createDirectories(file.getParent());
        // A JSON array that is opened and never closed cannot be parsed.
        Files.writeString(file, "{\"orders\": [");
        ServerPlayer alice = game.join("Alice", 1000);
        playAs(alice);
        // Every try reads the file again; none of them empties the board or writes over it.
        for (int i = 0; i < 2; i++) {
            send(new CreateOrderRequestPayload(stack("diamond", 1), 10, 5));
            assertTrue(lastPayload(alice, CreateOrderResultPayload.class).message().contains("Invalid player_orders.json"),
                    lastPayload(alice, CreateOrderResultPayload.class).message());
        }
        // The broken file is left exactly as written, and no money was reserved.
        assertEquals("{\"orders\": [", Files.readString(file));
        assertEquals(1000, balance(alice));
    }

    @Test
    void ordersSurviveARestart() throws Exception {
        game = TestGame.withConfig(dir, TAXED);
        order(game.join("Alice", 1000), 10, 5);
        // The new game reopens the same temporary directory, so it sees only what the service
        // persisted.
        game = game.restart();
        ServerPlayer bob = game.join("Bob", 0);
        game.run(bob, "/orders");
        // The snapshot is the payload the server sent Bob when he ran /orders.
        OrdersSnapshot snapshot = lastPayload(bob, OrdersSnapshotPayload.class).snapshot();
        assertEquals(1, snapshot.getOrders().size());
        assertEquals("Alice", snapshot.getOrders().get(0).getBuyerName());
        assertEquals(10, snapshot.getOrders().get(0).getRemainingQuantity());
        assertEquals(5, snapshot.getOrders().get(0).getCreationTaxAmount());
    }
}
