/*
 * Handles banker deposits and withdrawals and keeps the client screen current: each outcome sends
 * a result message followed by a fresh balance snapshot. A deposit sums the money items with
 * overflow checks, clears them, then credits the account, and puts the inventory back if the
 * credit fails. A withdrawal debits the account first and only then creates the item. Successful
 * moves are logged together with the resulting balance.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.util.InventoryTx;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side deposit/withdraw for the {@code banker} NPC ability. Deposits convert every
 * {@link MoneyItem} in the player's main inventory into account balance; withdrawals hand out
 * a money item for the requested amount.
 */
public final class NpcBankerHandler {

    private NpcBankerHandler() {
    }

    /**
     * The balance and the currency display settings are read fresh on every call.
     */
    public static NpcPackets.NpcBankerSnapshotPayload createSnapshot(ServerPlayer player) {
        EconomyService service = MiguelEconomy.getEconomyService();
        return new NpcPackets.NpcBankerSnapshotPayload(
                service.getBalance(player.getUUID()),
                service.getConfig().getCurrencySymbol(),
                service.getConfig().getCurrencyName(),
                service.moneyStyle()
        );
    }

    public static void handleDepositAll(ServerPlayer player) {
        NonNullList<ItemStack> items = InventoryCompat.mainItems(player);
        long total = 0L;
        try {
            for (ItemStack stack : items) {
                long value = MoneyItem.getValue(stack);
                if (!stack.isEmpty() && value > 0L) {
                    // Value times count is summed with exact arithmetic; e.g. two stacks of 64
                    // items worth 100 each total 12800. A sum past Long.MAX_VALUE throws and
                    // aborts the deposit before any item is removed.
                    total = Math.addExact(total, Math.multiplyExact(value, stack.getCount()));
                }
            }
        } catch (ArithmeticException ex) {
            respond(player, false, "That is more money than an account can hold.");
            return;
        }

        // This also covers an inventory whose money items all have zero value.
        if (total <= 0L) {
            respond(player, false, "You aren't holding any money items.");
            return;
        }

        EconomyService service = MiguelEconomy.getEconomyService();
        // The inventory is snapshotted before clearing so that a failed deposit can put back
        // exactly what was there.
        ItemStack[] before = InventoryTx.snapshot(player);
        for (int i = 0; i < items.size(); i++) {
            // Only the slots whose stack has a positive money value are cleared, which matches the
            // stacks counted above.
            if (MoneyItem.getValue(items.get(i)) > 0L) {
                items.set(i, ItemStack.EMPTY);
            }
        }
        // The list was edited directly rather than through inventory methods, so the inventory is
        // marked changed by hand.
        player.getInventory().setChanged();

        EconomyService.EconomyResult result = service.deposit(
                player.getUUID(), player.getName().getString(), total);

        // The items are already gone at this point, so a failed credit must restore them or the
        // money would be lost.
        if (!result.isSuccess()) {
            InventoryTx.restore(player, before);
            respond(player, false, result.getMessage());
            return;
        }

        long newBalance = service.getBalance(player.getUUID());
        service.logTransaction(TransactionRecord.create(TransactionType.BANKER_DEPOSIT, player.getUUID(),
                player.getName().getString(), total, newBalance));
        respond(player, true, "Deposited " + service.formatCurrencyBalance(total) + ".");
    }

    public static void handleWithdraw(ServerPlayer player, long amount) {
        if (amount <= 0L) {
            respond(player, false, "Amount must be greater than 0.");
            return;
        }

        EconomyService service = MiguelEconomy.getEconomyService();
        // The account is debited before any item exists, so a failed withdrawal creates nothing.
        var result = service.withdraw(player.getUUID(), player.getName().getString(), amount);

        if (!result.isSuccess()) {
            respond(player, false, result.getMessage());
            return;
        }

        ItemStack stack = MoneyItem.create(amount);
        // If the inventory cannot take the item, it is dropped at the player rather than
        // discarded.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        long newBalance = service.getBalance(player.getUUID());
        // A withdrawal is logged as a negative amount, paired with the balance after the debit.
        service.logTransaction(TransactionRecord.create(TransactionType.BANKER_WITHDRAW, player.getUUID(),
                player.getName().getString(), -amount, newBalance));
        respond(player, true, "Withdrew " + service.formatCurrencyBalance(amount) + ".");
    }

    /**
     * Every outcome sends the result first and then a refreshed snapshot, so the screen shows the
     * balance after the operation.
     */
    private static void respond(ServerPlayer player, boolean success, String message) {
        NpcNetworkBridge.sendBankerResult(player, new NpcPackets.NpcBankerResultPayload(success, message));
        NpcNetworkBridge.refreshBanker(player, createSnapshot(player));
    }
}
