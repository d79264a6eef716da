/*
 * Exercises the mod's shop blocks in one game shared by the whole class. Each test joins a new
 * player, makes the client play as them, places a tier 1 or tier 2 block, and configures it either
 * by sending a select-item payload or by clicking through the config screen. It then ticks the
 * server and checks the owner's balance, the block's slots and what a hopper may put in or take
 * out through the top face. The game and the x counter are static and never reset, so each test
 * uses its own player name and each placement its own x.
 */
package com.elrezo.economy.block;

import static com.elrezo.economy.TestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elrezo.economy.TestGame;
import com.elrezo.economy.client.shop.ShopBlockConfigScreen;
import com.elrezo.economy.shop.ShopPackets;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ShopBlockJobsTest {
    /**
     * Started once in start() and kept for every test, so balances and placed blocks from one test
     * are still there in the next.
     */
    private static TestGame game;
    /**
     * Next free x for place; it starts at 0 and moves one step per placement, so blocks from
     * different tests never share a position.
     */
    private static int nextX;

    @BeforeAll
    static void start(@TempDir Path gameDir) {
        game = new TestGame(gameDir);
    }

    /** The player places the block (as the block item does) at a fresh spot next to them. */
    private static <T> T place(ServerPlayer owner, String id, Class<T> type) {
        // Looks the block up in the migueleconomy namespace by the id constant from ShopBlocks.
        Block block = BuiltInRegistries.BLOCK.getValue(ResourceLocation.fromNamespaceAndPath("migueleconomy", id));
        BlockPos pos = new BlockPos(nextX++, 64, 2);
        // Placing with the player as placer is what sets the owner that the tier 1 test reads back
        // with getOwnerUuid.
        owner.level().placeBlock(pos, block, owner, new net.minecraft.world.item.ItemStack(block));
        // The cast fails the test at once if the block entity at that spot is not of the expected
        // class.
        return type.cast(owner.level().getBlockEntity(pos));
    }

    private static void select(BlockPos pos, String mode) {
        // Always the cobblestone entry in the blocks category; it goes out from the client, which
        // acts as whichever player the last playAs chose.
        send(new ShopPackets.ShopBlockSelectItemPayload(pos, "blocks", "minecraft:cobblestone", mode));
    }

    private static IItemHandler hopper(ServerPlayer player, BlockPos pos) {
        // The handler a hopper above the block would use. insertItem returns what it refused, so
        // an empty result means everything went in.
        return player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
    }

    @Test
    void tier1SellsItsBufferForItsOwner() {
        // A starting balance of 0 makes the balance after processing equal to exactly what the
        // sale paid.
        ServerPlayer ivy = game.join("Ivy", 0);
        playAs(ivy);
        Tier1ShopBlockEntity shop = place(ivy, ShopBlocks.TIER1_ID, Tier1ShopBlockEntity.class);
        assertEquals(ivy.getUUID(), shop.getOwnerUuid());
        select(shop.getBlockPos(), "sell");
        assertEquals("Tier 1 Shop Block configured to sell Cobblestone.", lastMessage(ivy));
        // A hopper may only feed it the configured item.
        assertFalse(hopper(ivy, shop.getBlockPos()).insertItem(0, stack("dirt", 5), false).isEmpty());
        // With 40 inserted and 8 left after one interval, 32 were sold, and they paid 4.
        assertTrue(hopper(ivy, shop.getBlockPos()).insertItem(0, stack("cobblestone", 40), false).isEmpty());
        game.tick(Tier1ShopBlockEntity.PROCESS_INTERVAL_TICKS);
        assertEquals(4, balance(ivy));
        // Counts the buffer against the shop service's entry for the configured item.
        assertEquals(8, shop.countMatchingItems(com.elrezo.economy.MiguelEconomy.getShopService().findEntry("blocks", "minecraft:cobblestone")));
    }

    @Test
    void tier2BuysABatchOnARisingEdgeAndSellsInSellMode() {
        ServerPlayer jon = game.join("Jon", 100);
        playAs(jon);
        Tier2ShopBlockEntity shop = place(jon, ShopBlocks.TIER2_ID, Tier2ShopBlockEntity.class);
        BlockPos pos = shop.getBlockPos();
        select(pos, "buy");
        assertEquals(ShopBlockMode.BUY, shop.getMode());
        // In buy mode, ticks with no redstone signal spend nothing, so the balance stays at 100.
        game.tick(3);
        assertEquals(100, balance(jon));
        // Turning the signal on makes the rising edge that starts one purchase.
        jon.level().setRedstone(pos, true);
        game.tick(Tier2ShopBlockEntity.BUY_COOLDOWN_TICKS + 5);
        // One batch for the edge; a signal held on buys nothing more.
        assertEquals(92, balance(jon));
        // 100 - 92 = 8 was paid for one batch, which put 16 cobblestone into slot 0.
        assertEquals(16, shop.getItem(0).getCount());
        // Taking 6 out through the top face leaves 10 in the block.
        assertEquals(6, hopper(jon, pos).extractItem(0, 6, false).getCount());
        select(pos, "sell");
        game.tick(Tier2ShopBlockEntity.PROCESS_INTERVAL_TICKS);
        assertEquals(92, balance(jon), "10 left is less than one 16-item batch");
        // Adding 6 to slot 1 brings the total to 10 + 6 = 16, one full batch; the sale pays 94 -
        // 92 = 2 and empties both slots.
        assertTrue(hopper(jon, pos).insertItem(1, stack("cobblestone", 6), false).isEmpty());
        game.tick(Tier2ShopBlockEntity.PROCESS_INTERVAL_TICKS);
        assertEquals(94, balance(jon));
        assertTrue(shop.isEmpty());
    }

    @Test
    void theConfigScreenChoosesModeAndItemForTheOwnerOrAnOperator() {
        ServerPlayer kim = game.join("Kim", 0);
        playAs(kim);
        Tier2ShopBlockEntity shop = place(kim, ShopBlocks.TIER2_ID, Tier2ShopBlockEntity.class);
        ServerPlayer leo = game.join("Leo", 0);
        playAs(leo);
        // Leo is not the owner and has no permission level, so using the block only sends a chat
        // message and opens no screen.
        leo.level().useBlock(leo, shop.getBlockPos());
        assertEquals("This Shop Block belongs to Kim.", lastMessage(leo));
        assertNull(Minecraft.getInstance().screen);
        leo.setPermissionLevel(2);
        // With level 2, a non-owner's use opens the config screen on the client, which is still
        // playing as Leo.
        leo.level().useBlock(leo, shop.getBlockPos());
        assertInstanceOf(ShopBlockConfigScreen.class, Minecraft.getInstance().screen);

        // The client plays as Kim again, so the clicks below come from the owner's screen.
        playAs(kim);
        kim.level().useBlock(kim, shop.getBlockPos());
        Minecraft mc = Minecraft.getInstance();
        // The clicks use coordinates for the 427x240 GUI; the mode change reaches the block at
        // once, before any item is chosen.
        mc.click(40, 50);   // mode button: SELL -> BUY
        assertEquals(ShopBlockMode.BUY, shop.getMode());
        mc.click(220, 50);  // search box
        mc.type("cobblestone");
        mc.click(50, 104);  // SELECT on the first card
        assertEquals("minecraft:cobblestone", shop.getConfiguredItemId());
        assertEquals("blocks", shop.getConfiguredCategoryId());
        assertEquals(ShopBlockMode.BUY, shop.getMode());
        // The snapshot last sent back to Kim after the selection reports the mode that was kept.
        assertEquals("buy", lastPayload(kim, ShopPackets.ShopBlockConfigSnapshotPayload.class).mode());

        // A resize runs init again. The search box keeps what was typed, so deleting it shows every
        // item again and the first card is the oak log.
        mc.closeScreen();
        kim.level().useBlock(kim, shop.getBlockPos());
        mc.click(220, 50);
        mc.type("dirt");
        // Rendering at another size and then back at the normal one runs the screen's init twice,
        // with "dirt" still in the search box.
        mc.renderScreen(480, 270);
        mc.renderScreen(427, 240);
        mc.click(220, 50);
        mc.key(GLFW.GLFW_KEY_END);
        // Four presses delete the four letters of "dirt" and leave the box empty, so the list is
        // unfiltered again.
        for (int i = 0; i < 4; i++) {
            mc.key(GLFW.GLFW_KEY_BACKSPACE);
        }
        mc.click(50, 104);
        assertEquals("minecraft:oak_log", shop.getConfiguredItemId());
    }
}
