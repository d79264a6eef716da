/*
 * Covers the player market from end to end. Listing is tested through the sell command and through
 * the screen, along with buying, repricing, cancelling, reclaiming, listing limits, expiry, failed
 * saves and persistence. Tests act as the player through commands, as the client by clicking
 * screen coordinates after playAs, or by sending request payloads directly. They then read back
 * the market service, the player's inventory and balance, or the last payload the server sent.
 */
package com.elrezo.economy.market;

import static com.elrezo.economy.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.TestGame;
import com.elrezo.economy.client.market.MarketScreen;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.market.MarketPackets.MarketBuyRequestPayload;
import com.elrezo.economy.market.MarketPackets.MarketBuyResultPayload;
import com.elrezo.economy.market.MarketPackets.MarketManageListingRequestPayload;
import com.elrezo.economy.market.MarketPackets.MarketSnapshotPayload;
import com.elrezo.economy.util.InventoryTx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The market jobs through /market, the market screen (clicked at its layout on the 427x240 GUI:
 * panel at x 1, y 4; first row at y 80) and the payloads the screen sends.
 */
class MarketTest {
    @TempDir
    Path dir;
    private TestGame game;

    /**
     * Reads the listings a market snapshot would hold for this player, then keeps only those the
     * player sells, so that other sellers' listings don't mix in.
     */
    private List<MarketListing> listings(ServerPlayer player) throws Exception {
        return MiguelEconomy.getMarketService().getListingsForSnapshot(game.server, player.getUUID(), 7)
                .stream().filter(l -> l.getSellerUuid().equals(player.getUUID())).toList();
    }

    @Test
    void marketCommandOpensTheScreen() throws Exception {
        game = new TestGame(dir);
        // The second argument is the starting balance; 0 here, so only the market moves money.
        ServerPlayer alice = game.join("Alice", 0);
        Minecraft mc = playAs(alice);
        assertEquals(1, game.run(alice, "/market"));
        assertInstanceOf(MarketScreen.class, mc.screen);
        // Rendering at the 427x240 size checks that the opened screen draws without failing.
        mc.renderScreen(427, 240);
    }

    @Test
    void marketSellListsTheHeldItem() throws Exception {
        game = new TestGame(dir);
        ServerPlayer bob = game.join("Bob", 0, stack("diamond", 10));
        // Lists 4 of the 10 held diamonds at price 50, leaving 6 in hand.
        assertEquals(1, game.run(bob, "/market sell 50 4"));
        assertEquals(6, bob.getMainHandItem().getCount());
        // With no quantity, the whole remaining stack of 6 is listed, at 1,000.
        assertEquals(1, game.run(bob, "/market sell 1k"));
        assertTrue(bob.getMainHandItem().isEmpty());
        assertTrue(lastMessage(bob).startsWith("Listed 6x Diamond for "), lastMessage(bob));
        // Two separate listings of 4 and 6 exist; they are compared as a set, so their order
        // doesn't matter.
        assertEquals(Set.of(4, 6), Set.copyOf(listings(bob).stream().map(MarketListing::getQuantity).toList()));
    }

    @Test
    void screenSearchesAndBuysAtTheShownPrice() throws Exception {
        game = new TestGame(dir);
        ServerPlayer bob = game.join("Bob", 0, stack("diamond", 3), stack("stone", 5));
        game.run(bob, "/market sell 40");
        // Selects hotbar slot 1, the stone, so the second listing is stone and the search has a
        // listing to filter out.
        bob.getInventory().selected = 1;
        game.run(bob, "/market sell 5");
        ServerPlayer alice = game.join("Alice", 100);
        Minecraft mc = playAs(alice);
        game.run(alice, "/market");
        // Clicks the search field and types a prefix, so only the diamond listing is left and it
        // becomes the first row.
        mc.click(100, 66);
        mc.type("diam");
        mc.click(385, 92);   // BUY on the first row
        mc.click(290, 168);  // Confirm in the purchase modal
        assertEquals(3, count(alice, "diamond"));
        // Alice's 100 drops to 60 and Bob's 0 rises to 40, so the listed price of 40 covers all
        // three diamonds, not each one.
        assertEquals(60, balance(alice));
        assertEquals(40, balance(bob));
        assertTrue(lastPayload(alice, MarketBuyResultPayload.class).success());
    }

    @Test
    void screenListsItemsFromAnInventorySlot() throws Exception {
        game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice", 0);
        // Slot 9 is the first main-inventory slot past the hotbar, and the Create tab's grid shows
        // it in the first cell.
        alice.getInventory().items.set(9, stack("stone", 5));
        Minecraft mc = playAs(alice);
        game.run(alice, "/market");
        mc.click(210, 40);   // Create tab
        mc.click(31, 90);    // first grid cell: inventory slot 9
        // Quantity 3 and price 25 are typed into the form's two fields before listing.
        fill(350, 128, "3");
        fill(350, 152, "25");
        mc.click(360, 220);  // List Item
        // Listing takes 3 of the 5 stones out of that slot.
        assertEquals(2, alice.getInventory().items.get(9).getCount());
        MarketListing listing = listings(alice).get(0);
        assertEquals(3, listing.getQuantity());
        assertEquals(25, listing.getPrice());
    }

    @Test
    void screenRepricesCancelsAndReclaims() throws Exception {
        game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice", 0, stack("diamond", 2));
        game.run(alice, "/market sell 10");
        Minecraft mc = playAs(alice);
        game.run(alice, "/market");
        mc.click(130, 40);   // My Listings
        mc.click(335, 92);   // PRICE
        // The new price goes through the price dialog's field and its Save button.
        fill(200, 144, "15");
        mc.click(295, 173);  // Save
        assertEquals(15, listings(alice).get(0).getPrice());
        mc.click(385, 92);   // CANCEL
        mc.click(300, 169);  // Cancel in the modal
        // A cancelled listing stays with the seller, marked CANCELLED, until it is reclaimed.
        assertEquals(MarketListingStatus.CANCELLED, listings(alice).get(0).getStatus());
        mc.click(290, 40);   // Returned
        mc.click(375, 92);   // RECLAIM
        assertEquals(2, count(alice, "diamond"));
        // Reclaiming returns both diamonds and removes the listing altogether.
        assertTrue(listings(alice).isEmpty());
    }

    @Test
    void buyRefusesTooLittleMoneyAChangedPriceAndAGoneListing() throws Exception {
        game = new TestGame(dir);
        ServerPlayer bob = game.join("Bob", 0, stack("diamond", 1));
        game.run(bob, "/market sell 50");
        String id = listings(bob).get(0).getId();
        ServerPlayer alice = game.join("Alice", 20);
        playAs(alice);
        // The request carries the listing id and the price the buyer expects to pay; Alice has
        // only 20 against 50.
        send(new MarketBuyRequestPayload(id, 50));
        assertEquals("Insufficient coins. You need $50.", lastPayload(alice, MarketBuyResultPayload.class).message());
        MiguelEconomy.getEconomyService().deposit(alice.getUUID(), "Alice", 100);
        // With enough money now, an expected price of 40 against the listed 50 is refused rather
        // than charged at either price.
        send(new MarketBuyRequestPayload(id, 40));
        assertEquals("Market listing price changed. Please try again.", lastPayload(alice, MarketBuyResultPayload.class).message());
        send(new MarketBuyRequestPayload("gone", 50));
        assertEquals("That market listing no longer exists.", lastPayload(alice, MarketBuyResultPayload.class).message());
        // None of the three attempts charged Alice: 20 plus the 100 deposit is still 120, and
        // Bob's listing stays active.
        assertEquals(120, balance(alice));
        assertTrue(listings(bob).get(0).isActive());
    }

    @Test
    void aDeliveryThatDoesNotFitPutsBackWhatWentIntoTheOffhand() {
        game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice", 0);
        for (int i = 0; i < 36; i++) {
            alice.getInventory().items.set(i, stack("stone", 64));
        }
        // Every main slot is full of stone, but the offhand's 60 diamonds leave room for 4 of the
        // 16.
        alice.setItemInHand(InteractionHand.OFF_HAND, stack("diamond", 60));
        // The purchase and claim checks count the main inventory only; this is the all-or-nothing
        // step behind them, which tops up the offhand before it finds no room for the rest.
        assertFalse(InventoryTx.addAllOrNothing(alice, stack("diamond", 16)));
        // The 4 that went into the offhand are taken back out, leaving it at 60 as before.
        assertEquals(60, alice.getItemInHand(InteractionHand.OFF_HAND).getCount());
    }

    @Test
    void limitsCountActiveListingsOnly() throws Exception {
        // At most two active listings per player and three in the whole market.
        game = TestGame.withConfig(dir, "market_max_listings_per_player = 2", "market_max_total_listings = 3");
        ServerPlayer bob = game.join("Bob", 0, stack("diamond", 10));
        assertEquals(1, game.run(bob, "/market sell 5 1"));
        assertEquals(1, game.run(bob, "/market sell 5 1"));
        // The third listing is refused and its diamond stays in hand: 10 less the two listed
        // leaves 8.
        assertEquals(0, game.run(bob, "/market sell 5 1"));
        assertEquals("You have reached the market listing limit of 2.", lastMessage(bob));
        assertEquals(8, bob.getMainHandItem().getCount());
        playAs(bob);
        // Cancelling one listing frees room under the per-player limit, though the cancelled
        // listing has not been reclaimed.
        send(new MarketManageListingRequestPayload("cancel", listings(bob).get(0).getId(), 0));
        assertEquals(1, game.run(bob, "/market sell 5 1"));
        ServerPlayer carol = game.join("Carol", 0, stack("stone", 2));
        // Bob's two active listings plus Carol's first make three, so her second hits the
        // market-wide limit.
        assertEquals(1, game.run(carol, "/market sell 5 1"));
        assertEquals(0, game.run(carol, "/market sell 5 1"));
        assertEquals("The market is full. Try again later.", lastMessage(carol));
    }

    @Test
    void oldListingsExpireWhenReadOnceAndCanBeReclaimed() throws Exception {
        game = new TestGame(dir);
        ServerPlayer bob = game.join("Bob", 0);
        // Added straight to the service with a listing time eight days back, which is old enough
        // to count as expired.
        MiguelEconomy.getMarketService().addListingDirect(game.server, new MarketListing("old", bob.getUUID(), "Bob",
                stack("diamond", 2), 10, Instant.now().minus(Duration.ofDays(8))));
        ServerPlayer alice = game.join("Alice", 0);
        game.run(alice, "/market");
        // Another player's view leaves the expired listing out, while Bob, as its seller, still
        // sees it with EXPIRED status.
        assertTrue(lastPayload(alice, MarketSnapshotPayload.class).snapshot().getListings().isEmpty());
        game.run(bob, "/market");
        MarketListingSnapshot seen = lastPayload(bob, MarketSnapshotPayload.class).snapshot().getListings().get(0);
        assertEquals(MarketListingStatus.EXPIRED, seen.getStatus());
        // The expiry is recorded once in Bob's history, even though the market was read twice.
        assertEquals(1, MiguelEconomy.getEconomyService().getTransactionStore().getTransactionsForPlayer(
                bob.getUUID(), Set.of(TransactionType.MARKET_LISTING_EXPIRED), 1, 10).totalRecords());
        playAs(bob);
        send(new MarketManageListingRequestPayload("reclaim", "old", 0));
        assertEquals(2, count(bob, "diamond"));
    }

    @Test
    void aFailedWriteLeavesNoListingAndReturnsTheItem() throws Exception {
        game = new TestGame(dir);
        // A folder where the temp file goes makes every write of the listings file fail.
        Files.createDirectories(dir.resolve("config/migueleconomymax/data/market_listings.json.tmp"));
        ServerPlayer bob = game.join("Bob", 0, stack("diamond", 4));
        assertEquals(0, game.run(bob, "/market sell 10"));
        assertTrue(lastMessage(bob).startsWith("Failed to save market listing"), lastMessage(bob));
        // The four diamonds taken for the listing are back in hand, and no listing counts as
        // active.
        assertEquals(4, bob.getMainHandItem().getCount());
        assertEquals(0, MiguelEconomy.getMarketService().countActiveListings(game.server, 7));
    }

    @Test
    void listingsSurviveARestart() throws Exception {
        game = new TestGame(dir);
        game.run(game.join("Bob", 0, stack("diamond", 3)), "/market sell 30");
        // Only what was saved before the restart can appear in the new game's market snapshot.
        game = game.restart();
        ServerPlayer alice = game.join("Alice", 0);
        game.run(alice, "/market");
        MarketListingSnapshot listing = lastPayload(alice, MarketSnapshotPayload.class).snapshot().getListings().get(0);
        assertEquals("Bob", listing.getSellerName());
        assertEquals(3, listing.getQuantity());
        assertEquals(30, listing.getPrice());
        assertEquals(1, lastPayload(alice, MarketSnapshotPayload.class).snapshot().getTotalActiveListingCount());
    }
}
