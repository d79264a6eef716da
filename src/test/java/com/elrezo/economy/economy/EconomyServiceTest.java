/*
 * Checks that balances, transaction history and daily claims are saved and read back when the test
 * game restarts. Before the restart, Alice pays Bob and Carol claims her daily reward. After it,
 * Alice's balance, her single history entry and the refusal of Carol's second claim must all still
 * hold.
 */
package com.elrezo.economy.economy;

import static com.elrezo.economy.TestGame.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyServiceTest {
    @TempDir
    Path dir;

    @Test
    void balancesAndHistorySurviveStopAndStart() {
        TestGame game = new TestGame(dir);
        game.join("Bob");
        game.run(game.join("Alice"), "/pay Bob 40");
        game.run(game.join("Carol"), "/daily");
        assertTrue(Files.exists(TestGame.configDir(dir).resolve("config.toml")));

        game = game.restart();
        ServerPlayer alice = game.join("Alice");
        // The starting 100 less the $40 payment leaves 60, which /balance returns.
        assertEquals(60, game.run(alice, "/balance"));
        assertEquals(1, game.run(alice, "/history"));
        assertTrue(chat(alice).contains(" PAY -$40 To Bob"));
        // Carol already claimed today before the restart.
        assertEquals(0, game.run(game.join("Carol"), "/daily"));
    }
}
