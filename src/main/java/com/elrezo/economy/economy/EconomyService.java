package com.elrezo.economy.economy;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The one place balances change. Each money command is one synchronized call, so a check and the
 * change it guards cannot interleave with another. pay, the admin actions, the death penalty and
 * money-item redeems log their own history; withdraw, deposit and transfer do not, because their
 * callers log richer records (items, orders, listings) themselves. Balances never go below zero.
 */
public class EconomyService {

    /** Outcome of a money operation; a failure carries the message for the player. */
    public static final class EconomyResult {
        private static final EconomyResult OK = new EconomyResult(true, "");
        private final boolean success;
        private final String message;

        private EconomyResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        static EconomyResult fail(String message) {
            return new EconomyResult(false, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Path configDir;
    private final BalanceStore balanceStore;
    private final TransactionStore transactionStore;
    private volatile EconomyConfig config;

    public EconomyService(Path configDir) throws IOException {
        this.configDir = configDir;
        this.config = EconomyConfig.load(configDir);
        Path data = configDir.resolve("data");
        this.balanceStore = new BalanceStore(data.resolve("balances.json"));
        this.balanceStore.load();
        this.transactionStore = new TransactionStore(data.resolve("transactions"));
    }

    public EconomyConfig getConfig() {
        return config;
    }

    public BalanceStore getBalanceStore() {
        return balanceStore;
    }

    public TransactionStore getTransactionStore() {
        return transactionStore;
    }

    /**
     * Rereads config.toml and balances.json. Balances are written through on every change, so the
     * file matches memory unless a write failed; then memory is kept and flushed instead, as it is
     * newer.
     */
    public synchronized void reload() throws IOException {
        config = EconomyConfig.load(configDir);
        if (balanceStore.isDirty()) {
            balanceStore.saveQuietly();
        } else {
            balanceStore.load();
        }
    }

    public synchronized void shutdown() {
        balanceStore.saveQuietly();
    }

    /** Opens the account at the starting balance the first time a player is looked up. */
    public synchronized long getBalance(UUID player) {
        Long balance = balanceStore.get(player);
        if (balance == null) {
            balance = config.getStartingBalance();
            balanceStore.put(player, balance);
        }
        return balance;
    }

    /** For history lines about players who may have no account: shows, but never opens, one. */
    public long getDisplayBalance(UUID player) {
        Long balance = balanceStore.get(player);
        return balance != null ? balance : config.getStartingBalance();
    }

    public MoneyFormat.Style moneyStyle() {
        EconomyConfig c = config;
        return new MoneyFormat.Style(c.isMoneyCompactEnabled(), c.getMoneyCompactThreshold(), c.getMoneyMaxDecimals());
    }

    /** Symbol plus the styled amount, e.g. "$12.5k". */
    public String formatCurrencyBalance(long amount) {
        return config.getCurrencySymbol() + MoneyFormat.display(amount, moneyStyle());
    }

    /** The exact amount without symbol, e.g. "12,500". */
    public String formatRawBalance(long amount) {
        return MoneyFormat.exact(amount);
    }

    public synchronized EconomyResult pay(UUID fromId, String fromName, UUID toId, String toName, long amount) {
        if (amount < 1) {
            return EconomyResult.fail("Amount must be at least 1.");
        }
        if (fromId.equals(toId)) {
            return EconomyResult.fail("You cannot pay yourself.");
        }
        EconomyResult result = transfer(fromId, fromName, toId, toName, amount);
        if (result.isSuccess()) {
            String batch = UUID.randomUUID().toString();
            Instant now = Instant.now();
            logTransaction(new TransactionRecord(batch, now, TransactionType.PAY, fromId, fromName, toId, toName,
                    -amount, getBalance(fromId), null, null, 0, null, Map.of()));
            logTransaction(new TransactionRecord(batch, now, TransactionType.PAY, toId, toName, fromId, fromName,
                    amount, getBalance(toId), null, null, 0, null, Map.of()));
        }
        return result;
    }

    /** Moves money between two accounts without logging; refused when the sender is short or the receiver would overflow. */
    public synchronized EconomyResult transfer(UUID fromId, String fromName, UUID toId, String toName, long amount) {
        long from = getBalance(fromId);
        if (from < amount) {
            return EconomyResult.fail("You don't have enough " + config.getCurrencyName() + ". Your balance is "
                    + formatCurrencyBalance(from) + ".");
        }
        long to = getBalance(toId);
        if (to > Long.MAX_VALUE - amount) {
            return EconomyResult.fail(toName + " cannot hold that much " + config.getCurrencyName() + ".");
        }
        balanceStore.put(fromId, from - amount);
        balanceStore.put(toId, getBalance(toId) + amount);
        return EconomyResult.OK;
    }

    public synchronized EconomyResult deposit(UUID player, String name, long amount) {
        long balance = getBalance(player);
        if (balance > Long.MAX_VALUE - amount) {
            return EconomyResult.fail("That is more money than an account can hold.");
        }
        balanceStore.put(player, balance + amount);
        return EconomyResult.OK;
    }

    public synchronized EconomyResult withdraw(UUID player, String name, long amount) {
        long balance = getBalance(player);
        if (balance < amount) {
            return EconomyResult.fail("You don't have enough " + config.getCurrencyName() + ". Your balance is "
                    + formatCurrencyBalance(balance) + ".");
        }
        balanceStore.put(player, balance - amount);
        return EconomyResult.OK;
    }

    /**
     * Undoes an earlier deposit or withdraw after a later step failed: credit gives the amount back,
     * otherwise it is taken back (down to zero at most). No history line, since the action it undoes
     * was never logged.
     */
    public synchronized void compensate(UUID player, String name, long amount, boolean credit, String reason) {
        long balance = getBalance(player);
        long updated = credit ? (balance > Long.MAX_VALUE - amount ? Long.MAX_VALUE : balance + amount)
                : Math.max(0L, balance - amount);
        balanceStore.put(player, updated);
        System.err.println("[MiguelEconomy] " + (credit ? "Gave back " : "Took back ") + amount + " "
                + (credit ? "to " : "from ") + name + " for " + reason + ".");
    }

    public synchronized EconomyResult give(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        EconomyResult result = deposit(targetId, targetName, amount);
        if (result.isSuccess()) {
            logAdmin(TransactionType.ADMIN_GIVE, adminId, adminName, targetId, targetName, amount);
        }
        return result;
    }

    public synchronized EconomyResult take(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        long balance = getBalance(targetId);
        if (balance < amount) {
            return EconomyResult.fail(targetName + " only has " + formatCurrencyBalance(balance) + ".");
        }
        balanceStore.put(targetId, balance - amount);
        logAdmin(TransactionType.ADMIN_TAKE, adminId, adminName, targetId, targetName, -amount);
        return EconomyResult.OK;
    }

    public synchronized EconomyResult set(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        long balance = getBalance(targetId);
        balanceStore.put(targetId, amount);
        logAdmin(TransactionType.ADMIN_SET, adminId, adminName, targetId, targetName, amount - balance);
        return EconomyResult.OK;
    }

    public synchronized EconomyResult reset(UUID adminId, String adminName, UUID targetId, String targetName) {
        long balance = getBalance(targetId);
        long starting = config.getStartingBalance();
        balanceStore.put(targetId, starting);
        logAdmin(TransactionType.ADMIN_RESET, adminId, adminName, targetId, targetName, starting - balance);
        return EconomyResult.OK;
    }

    /** The history line belongs to the target; the admin is its counterparty and the amount is the change. */
    private void logAdmin(TransactionType type, UUID adminId, String adminName, UUID targetId, String targetName, long change) {
        logTransaction(new TransactionRecord(null, Instant.now(), type, targetId, targetName, adminId, adminName,
                change, getBalance(targetId), null, null, 0, null, Map.of()));
    }

    /** Takes the configured percent of the balance, rounded down, and returns how much was lost. */
    public synchronized long applyDeathPenalty(UUID player, String name) {
        int percent = config.getDeathPenaltyPercent();
        if (!config.isDeathPenaltyEnabled() || percent <= 0) {
            return 0L;
        }
        long balance = getBalance(player);
        // Split into hundreds and remainder so a large balance cannot overflow the multiplication.
        long lost = Math.min(balance, balance / 100L * percent + balance % 100L * percent / 100L);
        if (lost <= 0) {
            return 0L;
        }
        balanceStore.put(player, balance - lost);
        logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.DEATH_PENALTY, player, name, null, null,
                -lost, balance - lost, null, null, 0, null, Map.of("percent", Integer.toString(percent))));
        return lost;
    }

    public synchronized EconomyResult redeemMoneyItem(UUID player, String name, long value) {
        EconomyResult result = deposit(player, name, value);
        if (result.isSuccess()) {
            logTransaction(TransactionRecord.create(TransactionType.MONEY_REDEEM, player, name, value, getBalance(player)));
        }
        return result;
    }

    /** The tax was already withdrawn with the order's reserve; this only records it. */
    public void logOrderCreationTax(UUID buyer, String buyerName, String orderId, String itemId, String itemName,
                                    int quantity, long pricePerItem, int taxPercent, long tax) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("price_per_item", Long.toString(pricePerItem));
        metadata.put("percent", Integer.toString(taxPercent));
        logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.ORDER_CREATION_TAX, buyer, buyerName,
                null, null, -tax, getBalance(buyer), itemId, itemName, quantity, orderId, metadata));
    }

    public void logTransaction(TransactionRecord record) {
        transactionStore.log(record);
    }
}
