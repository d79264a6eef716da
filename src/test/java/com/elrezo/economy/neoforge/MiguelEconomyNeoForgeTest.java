/*
 * Checks two game event hooks by posting events as the loader would. A death takes a share of the
 * player's balance, and a server tick expires payment requests.
 */
package com.elrezo.economy.neoforge;

import static com.elrezo.economy.TestGame.balance;
import static com.elrezo.economy.TestGame.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.TestGame;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiguelEconomyNeoForgeTest {
    @TempDir
    Path dir;

    @Test
    void deathTakesThePenaltyPercentRoundedDown() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        // Setting the balance to 1234 makes the penalty known in advance; the chat read that
        // follows clears the set message.
        game.console("eco set Alice 1234");
        chat(alice);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(alice));
        // 5% of 1234 is 61.7, rounded down to 61, which leaves 1173.
        assertEquals(1173, balance(alice));
        assertEquals("You lost 61 coins due to death penalty.", chat(alice));
        game.run(alice, "/history");
        assertTrue(chat(alice).contains(" DEATH -$61 Death penalty (5%)"));
    }

    @Test
    void serverTickExpiresPaymentRequests() throws Exception {
        // A timeout of 0 seconds lets a request expire on the first tick that checks it.
        TestGame game = TestGame.withConfig(dir, "request_timeout_seconds = 0");
        ServerPlayer alice = game.join("Alice");
        ServerPlayer bob = game.join("Bob");
        game.run(alice, "/request Bob 5");
        // Bob's accept command is taken from his clickable message before expiry, so it can be
        // tried afterwards.
        String accept = TestGame.clickCommand(bob, "/request accept ");
        chat(alice);
        chat(bob);
        // A short sleep lets the clock move past the request's creation time before the tick runs.
        Thread.sleep(5);
        game.launcher.tick(1);
        assertEquals("Your payment request to Bob for $5 expired.", chat(alice));
        assertEquals("Alice's payment request for $5 expired.", chat(bob));
        assertEquals(0, game.run(bob, accept));
        // The expired request can no longer be accepted, so Bob keeps his starting 100.
        assertEquals(100, balance(bob));
    }
}
