/*
 * Grants a currency reward once per UTC day for each player, tracked in a map and kept as JSON.
 * The constructor loads the saved map. claim is synchronized: it reads the current config, returns
 * early when the reward is disabled or already taken today, deposits through EconomyService, and
 * only then records the new day and streak, saves the file and logs a transaction. A failed
 * deposit stores nothing, so the player can try again.
 */
package com.elrezo.economy.daily;

import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.util.AtomicFiles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /daily: one reward per UTC day. Claiming on the day after the last claim extends the streak,
 * which adds the streak bonus once per extra day up to the configured maximum; a missed day starts
 * over at day 1. Last claim day and streak are kept in data/daily_rewards.json.
 */
public class DailyRewardService {

    public enum Status {
        CLAIMED,
        ALREADY_CLAIMED,
        DISABLED,
        FAILED
    }

    /** total = reward + bonus; secondsUntilReset counts to the next UTC midnight. */
    public record ClaimResult(Status status, String message, long total, long bonus, int streak, long secondsUntilReset) {
        public boolean isSuccess() {
            return status == Status.CLAIMED;
        }
    }

    /**
     * lastDay is a UTC epoch day number as given by LocalDate.toEpochDay; streak counts
     * consecutive claiming days and starts at 1.
     */
    private record Entry(long lastDay, int streak) {
    }

    private final Path file;
    private final EconomyService economyService;
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

    public DailyRewardService(Path configDir, EconomyService economyService) throws IOException {
        this.file = configDir.resolve("data").resolve("daily_rewards.json");
        this.economyService = economyService;
        if (Files.exists(file)) {
            try {
                // Each top-level key must be a player UUID string with lastDay and streak fields;
                // a bad key or a missing field throws and is rethrown below as IOException, so the
                // constructor fails instead of starting with an empty map.
                JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet().forEach(e -> {
                    JsonObject o = e.getValue().getAsJsonObject();
                    entries.put(UUID.fromString(e.getKey()), new Entry(o.get("lastDay").getAsLong(), o.get("streak").getAsInt()));
                });
            } catch (RuntimeException e) {
                throw new IOException("Invalid daily_rewards.json: " + e.getMessage(), e);
            }
        }
    }

    public synchronized ClaimResult claim(UUID player, String name) {
        EconomyConfig config = economyService.getConfig();
        Instant now = Instant.now();
        long today = LocalDate.ofInstant(now, ZoneOffset.UTC).toEpochDay();
        // Seconds left until the next UTC midnight; for example, at 23:59:30 UTC this is 30.
        long untilReset = LocalDate.ofEpochDay(today + 1).atStartOfDay(ZoneOffset.UTC).toEpochSecond() - now.getEpochSecond();
        if (!config.isDailyEnabled()) {
            return new ClaimResult(Status.DISABLED, "Daily rewards are disabled on this server.", 0, 0, 0, untilReset);
        }
        Entry last = entries.get(player);
        // The >= also covers a lastDay later than today, such as after the clock moves back, and
        // the player then waits until that day has passed.
        if (last != null && last.lastDay() >= today) {
            return new ClaimResult(Status.ALREADY_CLAIMED, "You already claimed your daily reward.", 0, 0, last.streak(), untilReset);
        }
        boolean streaks = config.isDailyStreakEnabled();
        // Only a claim on the very next day extends the streak: a last claim on day 100 with
        // streak 3 gives streak 4 on day 101, but a claim on day 102 resets it to 1.
        int streak = streaks && last != null && last.lastDay() == today - 1 ? last.streak() + 1 : 1;
        // The streak counts only up to the max, which is floored at 1, and day 1 earns no bonus:
        // with max 7 and bonus 50, streak 4 gives 150 and streak 10 gives 300.
        long bonus = streaks ? (Math.min(streak, Math.max(1, config.getDailyStreakMaxDays())) - 1) * config.getDailyStreakBonus() : 0L;
        long total = config.getDailyReward() + bonus;
        EconomyService.EconomyResult result = economyService.deposit(player, name, total);
        if (!result.isSuccess()) {
            // The computed streak is reported, but no entry is stored and nothing is saved.
            return new ClaimResult(Status.FAILED, result.getMessage(), 0, 0, streak, untilReset);
        }
        entries.put(player, new Entry(today, streak));
        // Written right after the deposit so that the file matches the map after each claim.
        save();
        economyService.logTransaction(new TransactionRecord(null, now, TransactionType.DAILY_REWARD, player, name, null, null,
                total, economyService.getBalance(player), null, null, 0, null,
                streaks ? Map.of("streak", Integer.toString(streak)) : Map.of()));
        return new ClaimResult(Status.CLAIMED, "", total, bonus, streak, untilReset);
    }

    /**
     * Shares claim's lock, so no claim changes the map while it is copied into JSON. A failed
     * write is only logged; the map still holds the data, and the next claim tries to write it
     * again.
     */
    public synchronized void save() {
        JsonObject root = new JsonObject();
        entries.forEach((player, entry) -> {
            JsonObject o = new JsonObject();
            o.addProperty("lastDay", entry.lastDay());
            o.addProperty("streak", entry.streak());
            root.add(player.toString(), o);
        });
        try {
            AtomicFiles.writeString(file, root.toString());
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save daily rewards: " + e.getMessage());
        }
    }
}
