/*
 * Drives the transaction history command through a test game and checks its filtering, paging and
 * error messages against what reaches the player's chat. The first test makes six payments and one
 * daily claim, then reads the pay filter page by page; each run returns the number of entries
 * shown. The second test plants a malformed history file and checks that reading it fails with an
 * error. It also checks that a later balance change leaves that file as it was.
 */
package com.elrezo.economy.command;

import static com.elrezo.economy.TestGame.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.TestGame;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionCommandTest {
    @TempDir
    Path dir;

    @Test
    void historyFiltersAndPagesNewestFirst() {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        game.join("Bob");
        // Six payments of $1 to $6 give the pay filter two pages, as the return values 5 and then
        // 1 show.
        for (int i = 1; i <= 6; i++) {
            game.run(alice, "/pay Bob " + i);
        }
        game.run(alice, "/daily");
        // Reads off the daily claim's message first, so that the next chat read holds only the
        // history output.
        chat(alice);

        assertEquals(5, game.run(alice, "/history pay"));
        // Newest first, so page 1 starts at the $6 payment, and the Next button's click command
        // names page 2 with the pay filter kept.
        assertEquals("/history pay page 2", TestGame.clickCommand(alice, "/history"));
        String page1 = chat(alice);
        assertTrue(page1.startsWith("Pay transactions 1/2\n"), page1);
        assertTrue(page1.contains(" PAY -$6 To Bob\n"), page1);
        assertTrue(page1.endsWith("Pages: [Next >]"), page1);

        assertEquals(1, game.run(alice, "/transactions pay page 2"));
        // Page 2 holds only the oldest payment, the $1 one, and offers a Prev button.
        assertTrue(chat(alice).contains(" PAY -$1 To Bob\nPages: [< Prev] "));
        assertEquals(1, game.run(alice, "/history daily"));
        assertTrue(chat(alice).contains(" DAILY +$100 Daily reward (day 1 streak)"));
        // A page past the end returns 0 and names the last page instead of showing an empty list.
        assertEquals(0, game.run(alice, "/history page 9"));
        assertEquals("No transactions on page 9. Last page is 2.", chat(alice));
        assertEquals(0, game.run(alice, "/history market"));
        assertEquals("No market transactions found.", chat(alice));
    }

    @Test
    void unreadableHistoryIsReportedAndKept() throws Exception {
        TestGame game = new TestGame(dir);
        ServerPlayer alice = game.join("Alice");
        Path file = TestGame.configDir(dir).resolve("data/transactions/" + alice.getUUID() + ".json");
        java.nio.file.Files.createDirectories(file.getParent());
        java.nio.file.Files.writeString(file, "{broken");
        assertEquals(0, game.run(alice, "/history"));
        assertTrue(chat(alice).startsWith("Failed to read transactions: Invalid history file"));
        // A balance change records a new transaction for Alice, and the next check proves that
        // this write did not replace the unreadable file.
        game.console("eco give Alice 5");
        assertEquals("{broken", java.nio.file.Files.readString(file));
    }
}
