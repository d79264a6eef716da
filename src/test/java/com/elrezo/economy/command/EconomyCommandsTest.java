/*
 * Runs the economy's player and admin commands, each test in a fresh game with the shipped default
 * settings, where the starting balance is 100. Commands are run as a player or from the console,
 * and each check looks at the returned count, at the chat read and cleared by chat(), and at
 * balances. Some tests add a second player, an offline player, click commands found in chat, an
 * addon found through services, or a full inventory.
 */
package com.elrezo.economy.command;

import static com.elrezo.economy.TestGame.balance;
import static com.elrezo.economy.TestGame.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.TestGame;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyCommandsTest {
    /**
     * An instance field, so each test gets its own empty folder and its new TestGame starts with
     * no saved data.
     */
    @TempDir
    Path dir;

    @Test
    void balanceAndAliasesShowTheStartingBalance() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        for (String command : new String[] {"/balance", "/bal", "/money"}) {
            // Each alias returns the balance itself, here the starting 100.
            assertEquals(100, game.run(alice, command));
            assertEquals("Your balance: $100", chat(alice));
        }
        // The console has no balance: getPlayerOrException refuses it.
        assertEquals(0, game.console("balance"));
    }

    @Test
    void baltopListsRichestFirstUnderBothNames() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        ServerPlayer bob = game.join("Bob");
        game.console("eco set Alice 25000");
        game.console("eco set Bob 50");
        // Bob leaves so that baltop must list a player who is offline.
        game.server.leavePlayer(bob);
        // Clears Alice's earlier messages so only the baltop output is compared.
        chat(alice);
        for (String command : new String[] {"/baltop", "/balancetop"}) {
            // Returns the number of players listed.
            assertEquals(2, game.run(alice, command));
            // Offline Bob is named from the profile cache; 25,000 is past the compact threshold.
            assertEquals("Top 2 richest players:\n1. Alice - $25k\n2. Bob - $50", chat(alice));
        }
    }

    @Test
    void payMovesMoneyAndTellsBothSides() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        ServerPlayer bob = game.join("Bob");
        // Returns the amount sent: Alice goes from 100 to 70 and Bob from 100 to 130.
        assertEquals(30, game.run(alice, "/pay Bob 30"));
        assertEquals("Sent $30 to Bob.", chat(alice));
        assertEquals("Received $30 from Alice.", chat(bob));
        assertEquals(70, balance(alice));
        assertEquals(130, balance(bob));
    }

    @Test
    void payRefusesShortfallUnknownPlayerAndZero() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        game.join("Bob");
        // "1k" is 1000, more than Alice's 100. The unknown name and the zero amount both return 0,
        // and the balance is unchanged after all three.
        assertEquals(0, game.run(alice, "/pay Bob 1k"));
        assertEquals("You don't have enough coins. Your balance is $100.", chat(alice));
        assertEquals(0, game.run(alice, "/pay Nobody 5"));
        assertFalse(chat(alice).isEmpty());
        assertEquals(0, game.run(alice, "/pay Bob 0"));
        assertTrue(chat(alice).startsWith("'0' is out of range. Amount must be at least 1."));
        assertEquals(100, balance(alice));
    }

    @Test
    void ecoAdminActionsNeedLevelTwo() {
        TestGame game = new TestGame(dir);
        ServerPlayer player = game.join("Player");
        ServerPlayer admin = game.op("Admin");
        // Without level 2 the admin branch does not parse, so the player is told the command is
        // unknown and keeps 100.
        assertEquals(0, game.run(player, "/eco give Player 50"));
        assertTrue(chat(player).startsWith("Unknown or incomplete command"));
        assertEquals(100, balance(player));

        // give and take return the amount moved: 100 + 50 - 20 = 130.
        assertEquals(50, game.run(admin, "/eco give Player 50"));
        assertEquals("Gave $50 to Player.", chat(admin));
        assertEquals("You received $50 from an administrator.", chat(player));
        assertEquals(20, game.run(admin, "/eco take Player 20"));
        assertEquals(130, balance(player));
        // Taking more than the balance is refused, returns 0 and names what the player has.
        assertEquals(0, game.run(admin, "/eco take Player 500"));
        assertTrue(chat(admin).endsWith("Player only has $130."));
        assertEquals(1, game.console("eco set Player 0"));
        assertEquals(0, balance(player));
        // Reset puts the starting balance back, taking 0 to 100.
        assertEquals(1, game.run(admin, "/eco reset Player"));
        assertEquals("Reset Player's balance to $100.", chat(admin));
        assertEquals(100, balance(player));
    }

    @Test
    void dailyPaysOncePerDay() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        // The first claim pays 100, taking 100 to 200, and returns 1; a second claim the same day
        // returns 0 and pays nothing.
        assertEquals(1, game.run(alice, "/daily"));
        assertEquals("Daily reward claimed: $100 (day 1 streak)", chat(alice));
        assertEquals(200, balance(alice));
        assertEquals(0, game.run(alice, "/daily"));
        // The pattern accepts a wait given in one or two units, such as "59s" or "1h 30m".
        assertTrue(chat(alice).matches("You already claimed your daily reward\\. Next reward in \\d+[hms]( \\d+[ms])?\\."));
        assertEquals(200, balance(alice));
    }

    @Test
    void requestIsAcceptedOrDeniedByItsTarget() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        ServerPlayer bob = game.join("Bob");
        // The section sign in the reason is removed, so Bob reads "cpizza".
        assertEquals(1, game.run(alice, "/request Bob 25 for the \u00a7cpizza"));
        assertEquals("Requested $25 from Bob. It expires in 2m.", chat(alice));
        // The click command is read before chat(bob) clears the messages it lives in.
        String accept = TestGame.clickCommand(bob, "/request accept ");
        assertTrue(chat(bob).contains("Alice is requesting $25 from you.\nReason: for the cpizza\n[Accept] [Deny] expires in 2m"));
        // Only the target can answer.
        assertEquals(0, game.run(alice, accept));
        assertEquals(1, game.run(bob, accept));
        assertEquals("Paid $25 to Alice.", chat(bob));
        // Only Alice's last line is compared, since earlier lines in her chat are not part of this
        // check.
        assertEquals("Bob accepted your payment request and paid $25.", chat(alice).lines().reduce((a, b) -> b).orElse(""));
        assertEquals(125, balance(alice));
        assertEquals(75, balance(bob));

        game.run(alice, "/request Bob 10");
        // Bob's chat was cleared after the first request, so the first deny command found belongs
        // to the new request for 10.
        assertEquals(1, game.run(bob, TestGame.clickCommand(bob, "/request deny ")));
        assertEquals("Denied Alice's request for $10.", chat(bob).lines().reduce((a, b) -> b).orElse(""));
        assertEquals(75, balance(bob));
    }

    @Test
    void addonsListsDetectedAddons() {
        TestGame game = new TestGame(dir);
        ServerPlayer admin = game.op("Admin");
        // Returns the number of addons found, which here is the one sample addon.
        assertEquals(1, game.run(admin, "/eco addons"));
        assertEquals("1 addon(s) detected:\n - sample_addon (Sample Addon v1.2.0) config: config/migueleconomymax/addons/sample_addon.toml",
                chat(admin));
    }

    @Test
    void moneyItemsThatDoNotFitAreDroppedNotLost() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        // Every main slot gets a full stack of dirt, so the only room left is on the money stack
        // placed in slot 0.
        for (int slot = 0; slot < alice.getInventory().items.size(); slot++) {
            alice.getInventory().items.set(slot, TestGame.stack("dirt", 64));
        }
        net.minecraft.world.item.ItemStack held = com.elrezo.economy.item.MoneyItem.create(5);
        held.setCount(60);
        alice.getInventory().items.set(0, held);
        // 60 + 4 = 64 fills the held stack, and 10 - 4 = 6 are left over.
        assertEquals(1, game.console("eco moneyitem Alice 5 10"));
        // 4 fit on the held stack; the other 6 must land at her feet rather than vanish.
        assertEquals(64, held.getCount());
        assertEquals(java.util.List.of(6), alice.level().allEntities().stream()
                .filter(e -> e instanceof net.minecraft.world.entity.item.ItemEntity)
                .map(e -> ((net.minecraft.world.entity.item.ItemEntity) e).getItem().getCount()).toList());
    }
}
