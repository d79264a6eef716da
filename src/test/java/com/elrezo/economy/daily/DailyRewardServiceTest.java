/*
 * Checks how a daily claim extends or resets a streak. Before the game starts, a saved last-claim
 * day and streak are written for Alice, and then she claims.
 */
package com.elrezo.economy.daily;

import static com.elrezo.economy.TestGame.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elrezo.economy.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DailyRewardServiceTest {
    @TempDir
    Path dir;

    /**
     * Writes the daily rewards file, keyed by Alice's id, with a last day counted back from
     * today's UTC epoch day, so the game reads it on start; daysAgo 1 makes yesterday the last
     * claim.
     */
    private TestGame lastClaimed(long daysAgo, int streak) throws Exception {
        long day = LocalDate.now(ZoneOffset.UTC).toEpochDay() - daysAgo;
        Path data = TestGame.configDir(dir).resolve("data");
        Files.createDirectories(data);
        Files.writeString(data.resolve("daily_rewards.json"),
                "{\"" + TestGame.id("Alice") + "\":{\"lastDay\":" + day + ",\"streak\":" + streak + "}}");
        return new TestGame(dir);
    }

    @Test
    void consecutiveDayExtendsStreakWithCappedBonus() throws Exception {
        // A claim yesterday at streak 9 makes today day 10, so the base $100 plus the capped $150
        // bonus pays $250.
        TestGame game = lastClaimed(1, 9);
        ServerPlayer alice = game.join("Alice");
        assertEquals(1, game.run(alice, "/daily"));
        // Day 10, but the bonus stops at daily_streak_max_days = 7: 6 x 25.
        assertEquals("Daily reward claimed: $250 (day 10 streak)\nStreak bonus: $150", chat(alice));
    }

    @Test
    void missedDayStartsOver() throws Exception {
        // A last claim two days ago means a day was missed, so the streak restarts at day 1 and
        // only the base $100 is paid.
        TestGame game = lastClaimed(2, 5);
        ServerPlayer alice = game.join("Alice");
        game.run(alice, "/daily");
        assertEquals("Daily reward claimed: $100 (day 1 streak)", chat(alice));
    }
}
