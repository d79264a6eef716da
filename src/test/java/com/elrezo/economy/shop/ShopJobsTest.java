/*
 * Exercises the admin shop and NPC shops through the shop screen, raw shop action payloads and
 * direct calls to the shop services. One TestGame is started before all tests and shared, so
 * accounts, inventories and dynamic prices persist from test to test, and each test joins a new
 * player name for a separate account. Screen tests first search so that the wanted item is the
 * first card, then click fixed positions on the 427x240 client GUI. The service tests cover the
 * price pressure model and check that a failed payout or delivery leaves money and items as they
 * were.
 */
package com.elrezo.economy.shop;

import static com.elrezo.economy.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.TestGame;
import com.elrezo.economy.client.shop.ShopScreen;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.npc.NpcAbility;
import com.elrezo.economy.npc.NpcAbilityOpener;
import com.elrezo.economy.npc.NpcDefinition;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

class ShopJobsTest {
    /**
     * Shared by every test, so a trade in one test can move the prices another test sees.
     */
    private static TestGame game;

    @BeforeAll
    static void start(@TempDir Path gameDir) {
        game = new TestGame(gameDir);
    }

    // The shop screen at the client's 427x240: the search box, and the first card's buttons.
    private static final int SEARCH_X = 140, SEARCH_Y = 41, BUY_X = 39, SELL_X = 86, BUTTON_Y = 104, HISTORY_X = 101, HISTORY_Y = 70;

    /**
     * Clicks the search box before typing, so the searched item becomes the first card, which the
     * fixed button positions hit.
     */
    private static ShopScreen openShop(ServerPlayer player, String search) {
        assertEquals(1, game.run(player, "/shop"));
        ShopScreen screen = assertInstanceOf(ShopScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().click(SEARCH_X, SEARCH_Y);
        Minecraft.getInstance().type(search);
        return screen;
    }

    /** Shift-clicks a card button and confirms the amount in the quantity box. */
    private static void bulk(int buttonX, String trades) {
        Minecraft mc = Minecraft.getInstance();
        // Holding Shift makes the card button open the quantity box instead of trading once. Shift
        // is released before the amount is typed.
        mc.setShiftDown(true);
        mc.click(buttonX, BUTTON_Y);
        mc.setShiftDown(false);
        // One Backspace is taken to clear the box's starting amount before the count is typed.
        mc.key(GLFW.GLFW_KEY_BACKSPACE);
        mc.type(trades);
        mc.key(GLFW.GLFW_KEY_ENTER);
    }

    @Test
    void shopCommandOpensTheShopWithTheBalance() {
        ServerPlayer ann = game.join("Ann", 1234);
        playAs(ann);
        game.run(ann, "/shop");
        assertInstanceOf(ShopScreen.class, Minecraft.getInstance().screen);
        ShopSnapshot sent = lastPayload(ann, ShopPackets.ShopSnapshotPayload.class).snapshot();
        assertEquals(1234, sent.getPlayerBalance());
        // The default shop has three categories.
        assertEquals(3, sent.getCategories().size());
    }

    @Test
    void buyingAndSellingOneTradeFromTheCard() {
        ServerPlayer bob = game.join("Bob", 100);
        playAs(bob);
        openShop(bob, "cobblestone");
        Minecraft.getInstance().click(BUY_X, BUTTON_Y);
        // One trade is a batch of 16 cobblestone for $8, taking the balance from 100 to 92.
        assertEquals(16, count(bob, "cobblestone"));
        assertEquals(92, balance(bob));
        assertEquals("Bought 16x Cobblestone for $8.", lastMessage(bob));
        // The refreshed card knows the player now holds a batch, so selling is enabled.
        Minecraft.getInstance().click(SELL_X, BUTTON_Y);
        assertEquals(0, count(bob, "cobblestone"));
        // Selling the batch back pays $2, so 92 becomes 94.
        assertEquals(94, balance(bob));
    }

    @Test
    void buyingAndSellingSeveralTradesWithShiftClick() {
        ServerPlayer cat = game.join("Cat", 100);
        playAs(cat);
        openShop(cat, "dirt");
        // Three trades of 16 dirt at $4 each cost $12.
        bulk(BUY_X, "3");
        assertEquals(48, count(cat, "dirt"));
        assertEquals(88, balance(cat));
        assertEquals("Bought 3 x 16 (48 items) Dirt for $12.", lastMessage(cat));
        // Selling two of the three batches pays $1 each and leaves one batch of 16.
        bulk(SELL_X, "2");
        assertEquals(16, count(cat, "dirt"));
        assertEquals(90, balance(cat));
    }

    @Test
    void tradesAreRefusedForMoneyItemsSpaceAndChangedPrices() {
        ServerPlayer dan = game.join("Dan", 100);
        playAs(dan);
        // Payload fields are the action, category id, item id, the price the client last saw, and
        // the number of trades.
        send(new ShopPackets.ShopActionPayload("buy", "ores", "minecraft:emerald", 150, 1));
        assertTrue(lastMessage(dan).startsWith("You need $150"), lastMessage(dan));
        send(new ShopPackets.ShopActionPayload("sell", "blocks", "minecraft:cobblestone", 2, 1));
        assertEquals("You need 16x Cobblestone to sell.", lastMessage(dan));
        // A stale price of $7 against the current $8 is refused, and the message reports the new
        // price.
        send(new ShopPackets.ShopActionPayload("buy", "blocks", "minecraft:cobblestone", 7, 1));
        assertTrue(lastMessage(dan).startsWith("The price of Cobblestone changed to $8"), lastMessage(dan));
        // Full stone stacks in all 36 main inventory slots leave no room for the batch.
        for (int i = 0; i < 36; i++) {
            dan.getInventory().items.set(i, stack("stone", 64));
        }
        send(new ShopPackets.ShopActionPayload("buy", "blocks", "minecraft:cobblestone", 8, 1));
        assertEquals("Not enough space for 16x Cobblestone.", lastMessage(dan));
        assertEquals(100, balance(dan));
        // Each refusal still refreshes the open shop with the current prices and balance.
        assertEquals(4, dan.receivedPayloads().stream().filter(p -> p instanceof ShopPackets.ShopSnapshotPayload).count());
    }

    @Test
    void aTradeMovesTheDynamicPriceAndFillsTheHistoryGraph() {
        ServerPlayer eve = game.join("Eve", 1000);
        playAs(eve);
        openShop(eve, "oak_log");
        Minecraft.getInstance().click(BUY_X, BUTTON_Y);
        assertEquals(16, count(eve, "oak_log"));
        Minecraft.getInstance().click(HISTORY_X, HISTORY_Y);
        ShopPackets.PriceHistoryResponsePayload history = lastPayload(eve, ShopPackets.PriceHistoryResponsePayload.class);
        // The first buy raised the buy price above its starting $32.
        assertTrue(history.currentBuyPrice() > 32, "price after a buy: " + history.currentBuyPrice());
        // The history starts at the price before the trade and ends at the current price.
        assertEquals(32, history.samples().get(0).buyPrice());
        assertEquals(history.currentBuyPrice(), history.samples().get(history.samples().size() - 1).buyPrice());
        // The screen shows the price it got, so buying again at it succeeds.
        Minecraft.getInstance().key(GLFW.GLFW_KEY_ESCAPE);
        Minecraft.getInstance().click(BUY_X, BUTTON_Y);
        // The second batch succeeds at the refreshed price, bringing the logs to 32.
        assertEquals(32, count(eve, "oak_log"));
    }

    @Test
    void npcInlineAndCategoryShopsTrade() {
        ServerPlayer fay = game.join("Fay", 1000);
        playAs(fay);
        // Visits every default NPC and buys once from each shop ability it has.
        for (NpcDefinition npc : MiguelEconomy.getNpcService().getDefinitions()) {
            for (NpcAbility ability : npc.getAbilities()) {
                if (ability instanceof NpcAbility.ShopAbility shop) {
                    NpcAbilityOpener.open(fay, shop);
                    ShopCategory shown = lastPayload(fay, ShopPackets.ShopSnapshotPayload.class).snapshot().getCategories().get(0);
                    // Buys the first buyable entry at the exact price the snapshot showed, so the
                    // trade cannot hit a price-changed refusal.
                    ShopEntry entry = shown.getItems().stream().filter(ShopEntry::isCanBuy).findFirst().orElseThrow();
                    long before = balance(fay);
                    send(new ShopPackets.ShopActionPayload("buy", shown.getId(), entry.getItemId(), (long) entry.getBuyPrice(), 1));
                    assertEquals(before - (long) entry.getBuyPrice(), balance(fay), lastMessage(fay));
                    assertTrue(lastMessage(fay).startsWith("Bought "), lastMessage(fay));
                    // The refresh rebuilds the NPC's own goods, not the whole admin shop.
                    ShopSnapshot refreshed = lastPayload(fay, ShopPackets.ShopSnapshotPayload.class).snapshot();
                    assertEquals(List.of(shown.getId()), refreshed.getCategories().stream().map(ShopCategory::getId).toList());
                    assertEquals(shown.getItems().stream().map(ShopEntry::getItemId).toList(),
                            refreshed.getCategories().get(0).getItems().stream().map(ShopEntry::getItemId).toList());
                    assertEquals(balance(fay), refreshed.getPlayerBalance());
                }
            }
        }
        // Each purchase adds a chat message, so at least two are expected when the defaults
        // include both an inline and a category shop NPC.
        assertTrue(fay.messages().size() >= 2, "no inline and category shop NPCs in the defaults");
    }

    @Test
    void itemDataIsAppliedWholeOrNotAtAll() throws Exception {
        ShopEntry entry = ShopService.parseItemEntry(JsonParser.parseString(
                "{\"item\": \"minecraft:diamond\", \"components\": {\"minecraft:custom_data\": {\"a\": 1}}}").getAsJsonObject(), 0, null);
        ShopService.resolveEntryTemplates(List.of(entry), "Test", game.server);
        // With all of its data applied, the template differs from a plain diamond.
        assertFalse(InventoryCompat.sameItemAndData(stack("diamond", 1), entry.templateStack()));
        // One unknown component makes the codec drop it and report an error: the entry sells the
        // bare item rather than a stack with only some of its data.
        entry = ShopService.parseItemEntry(JsonParser.parseString("{\"item\": \"minecraft:diamond\", \"components\": "
                + "{\"minecraft:custom_data\": {\"a\": 1}, \"minecraft:no_such_component\": 1}}").getAsJsonObject(), 0, null);
        ShopService.resolveEntryTemplates(List.of(entry), "Test", game.server);
        assertTrue(InventoryCompat.sameItemAndData(stack("diamond", 1), entry.templateStack()));
    }

    @Test
    void pressureStepsClampsAndDecays(@TempDir Path dir) throws Exception {
        // Built on its own temporary directory, apart from the shared game's saved prices.
        ShopPriceService prices = new ShopPriceService(dir, MiguelEconomy.getEconomyService());
        ShopEntry diamond = MiguelEconomy.getShopService().findEntry("ores", "minecraft:diamond");
        // 0.05 per trade from the entry, clamped by the category's 1.8 maximum: 400 x 1.8.
        ShopPriceService.TransactionPrices quote = prices.quote("ores", diamond, 30, true);
        // 30 buys at 0.05 each would add 1.5 of pressure, but the price stops at the 1.8 cap: 400
        // x 1.8 = 720.
        assertEquals(400, quote.firstPrice());
        assertEquals(720, quote.lastPrice());
        prices.recordTrades("ores", diamond, 30, true);
        // Recording the trades leaves pressure held at the 0.8 cap.
        assertEquals(720, prices.getPrices("ores", diamond).buyPrice());
        // Pressure is held at the bound, so one sale moves the price straight down.
        prices.recordTrades("ores", diamond, 1, false);
        // One sale removes 0.05 of pressure: 400 x 1.75 = 700.
        assertEquals(700, prices.getPrices("ores", diamond).buyPrice());
        prices.saveIfDirty();
        // A new service over the same directory reads the saved pressure back.
        assertEquals(700, new ShopPriceService(dir, MiguelEconomy.getEconomyService()).getPrices("ores", diamond).buyPrice());
        // Saved pressure 0.4, one 60-minute half-life ago, is 0.2 now.
        long hourAgo = System.currentTimeMillis() - 3_600_000L;
        Files.createDirectories(dir.resolve("data"));
        Files.writeString(dir.resolve("data/shop_prices.json"),
                "{\"ores\":{\"minecraft:diamond\":{\"pressure\":0.4,\"updatedAt\":" + hourAgo + ",\"history\":[]}}}");
        prices.reload();
        // The decayed pressure of 0.2 gives 400 x 1.2 = 480.
        assertEquals(480, prices.getPrices("ores", diamond).buyPrice());
    }

    @Test
    void aFailedPayoutPutsTheSoldItemsBack() {
        // A balance one below the long maximum cannot take the $2 sale payout.
        ServerPlayer gus = game.join("Gus", Long.MAX_VALUE - 1);
        playAs(gus);
        gus.getInventory().items.set(5, stack("cobblestone", 16));
        send(new ShopPackets.ShopActionPayload("sell", "blocks", "minecraft:cobblestone", 2, 1));
        assertEquals("That is more money than an account can hold.", lastMessage(gus));
        // The failed payout puts the batch back in the same slot.
        assertEquals(16, gus.getInventory().items.get(5).getCount());
        assertEquals(Long.MAX_VALUE - 1, balance(gus));
    }

    @Test
    void aFailedDeliveryGivesTheMoneyBack() {
        UUID id = UUID.randomUUID();
        MiguelEconomy.getEconomyService().deposit(id, "Hal", 50);
        long before = MiguelEconomy.getEconomyService().getBalance(id);
        // Calls the service directly with a storage that reports room for 64 items but then fails
        // to add them.
        ShopTransactionService.BuyResult result = MiguelEconomy.getShopTransactionService().buy("blocks", "minecraft:cobblestone", 8, 1, true, id, "Hal",
                new ShopTransactionService.BuyItemStorage() {
                    public long countSpaceFor(ShopEntry entry) {
                        return 64;
                    }

                    public boolean addItems(ShopEntry entry, int count) {
                        return false;
                    }
                });
        // A failed add is reported as no space, and the money taken for the batch is paid back.
        assertEquals(ShopTransactionService.BuyFailure.NO_SPACE, result.failure());
        assertEquals(before, MiguelEconomy.getEconomyService().getBalance(id));
    }
}
