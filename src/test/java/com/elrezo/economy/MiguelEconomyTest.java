package com.elrezo.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiguelEconomyTest {
    @TempDir
    Path dir;

    @Test
    void failedStartKeepsServicesButLeavesTheRealFilesAlone() throws Exception {
        Path config = TestGame.configDir(dir);
        Files.createDirectories(config.resolve("data"));
        Files.writeString(config.resolve("config.toml"), "starting_balance = [");
        String balances = "{\"" + TestGame.id("Alice") + "\":500}";
        Files.writeString(config.resolve("data/balances.json"), balances);

        TestGame game = new TestGame(dir);
        assertFalse(MiguelEconomy.isInitialized());
        assertNotNull(MiguelEconomy.getPaymentRequestService());
        ServerPlayer alice = game.join("Alice");
        game.run(alice, "/daily");
        game.restart();
        assertEquals(balances, Files.readString(config.resolve("data/balances.json")));
    }
}
