/*
 * Follows a money item from an admin's give command, through its tooltip, to a right-click that
 * redeems it into the holder's balance. The redemption is also logged as a REDEEM transaction.
 * Alice is not an op, so her own attempt at the give command fails as an unknown command.
 */
package com.elrezo.economy.item;

import static com.elrezo.economy.TestGame.balance;
import static com.elrezo.economy.TestGame.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.TestGame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MoneyItemTest {
    @TempDir
    Path dir;

    @Test
    void adminGivesMoneyItemsThatRedeemOnRightClickAndShowTheirValue() {
        TestGame game = new TestGame(dir);
        ServerPlayer admin = game.op("Admin");
        ServerPlayer alice = game.join("Alice");
        assertEquals(0, game.run(alice, "/eco moneyitem Alice 500"));
        assertTrue(chat(alice).startsWith("Unknown or incomplete command"));
        // The amount 25k with a count of 2 puts one stack of two items, each worth 25,000, into
        // Alice's main hand.
        assertEquals(1, game.run(admin, "/eco moneyitem Alice 25k 2"));
        assertEquals("Gave 2x Money Item ($25k each) to Alice.", chat(admin));
        ItemStack stack = alice.getMainHandItem();
        assertEquals(2, stack.getCount());

        List<Component> tooltip = new ArrayList<>();
        // An empty tooltip context is enough to read the value line, which is the first line the
        // item adds.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        assertEquals("Value: $25k", tooltip.get(0).getString());

        // Using the item takes one from the stack and credits one item's value, not the whole
        // stack's.
        assertEquals(InteractionResult.CONSUME, stack.getItem().use(alice.level(), alice, InteractionHand.MAIN_HAND));
        assertEquals(1, stack.getCount());
        // The starting 100 plus 25,000 makes 25,100.
        assertEquals(25_100, balance(alice));
        assertEquals("Redeemed $25k.", chat(alice));
        game.run(alice, "/history");
        assertTrue(chat(alice).contains(" REDEEM +$25k Redeemed money item"));
    }
}
