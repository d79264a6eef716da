package com.elrezo.economy.block;

import static com.elrezo.economy.shop.ShopTestGame.*;
import static org.junit.jupiter.api.Assertions.*;

import com.elrezo.economy.client.shop.ShopBlockConfigScreen;
import com.elrezo.economy.shop.ShopTestGame;
import com.elrezo.economy.shop.ShopPackets;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShopBlockJobsTest {
    private static int nextX;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        ShopTestGame.start(gameDir);
    }

    /** The player places the block (as the block item does) at a fresh spot next to them. */
    private static <T> T place(ServerPlayer owner, String id, Class<T> type) {
        Block block = BuiltInRegistries.BLOCK.getValue(ResourceLocation.fromNamespaceAndPath("migueleconomy", id));
        BlockPos pos = new BlockPos(nextX++, 64, 2);
        owner.level().placeBlock(pos, block, owner, new net.minecraft.world.item.ItemStack(block));
        return type.cast(owner.level().getBlockEntity(pos));
    }

    private static void select(BlockPos pos, String mode) {
        PacketDistributor.sendToServer(new ShopPackets.ShopBlockSelectItemPayload(pos, "blocks", "minecraft:cobblestone", mode));
    }

    private static IItemHandler hopper(ServerPlayer player, BlockPos pos) {
        return player.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
    }

    private static void ticks(int n) {
        game.tick(n);
    }

    @Test
    void tier1SellsItsBufferForItsOwner() {
        ServerPlayer ivy = join("Ivy", 0);
        Tier1ShopBlockEntity shop = place(ivy, ShopBlocks.TIER1_ID, Tier1ShopBlockEntity.class);
        assertEquals(ivy.getUUID(), shop.getOwnerUuid());
        select(shop.getBlockPos(), "sell");
        assertEquals("Tier 1 Shop Block configured to sell Cobblestone.", lastMessage(ivy));
        // A hopper may only feed it the configured item.
        assertFalse(hopper(ivy, shop.getBlockPos()).insertItem(0, stack("dirt", 5), false).isEmpty());
        assertTrue(hopper(ivy, shop.getBlockPos()).insertItem(0, stack("cobblestone", 40), false).isEmpty());
        ticks(Tier1ShopBlockEntity.PROCESS_INTERVAL_TICKS);
        assertEquals(4, balance(ivy));
        assertEquals(8, shop.countMatchingItems(com.elrezo.economy.MiguelEconomy.getShopService().findEntry("blocks", "minecraft:cobblestone")));
    }

    @Test
    void tier2BuysABatchOnARisingEdgeAndSellsInSellMode() {
        ServerPlayer jon = join("Jon", 100);
        Tier2ShopBlockEntity shop = place(jon, ShopBlocks.TIER2_ID, Tier2ShopBlockEntity.class);
        BlockPos pos = shop.getBlockPos();
        select(pos, "buy");
        assertEquals(ShopBlockMode.BUY, shop.getMode());
        ticks(3);
        assertEquals(100, balance(jon));
        ((ServerLevel) jon.level()).setRedstone(pos, true);
        ticks(Tier2ShopBlockEntity.BUY_COOLDOWN_TICKS + 5);
        // One batch for the edge; a signal held on buys nothing more.
        assertEquals(92, balance(jon));
        assertEquals(16, shop.getItem(0).getCount());
        assertEquals(6, hopper(jon, pos).extractItem(0, 6, false).getCount());
        select(pos, "sell");
        ticks(Tier2ShopBlockEntity.PROCESS_INTERVAL_TICKS);
        assertEquals(92, balance(jon), "10 left is less than one 16-item batch");
        assertTrue(hopper(jon, pos).insertItem(1, stack("cobblestone", 6), false).isEmpty());
        ticks(Tier2ShopBlockEntity.PROCESS_INTERVAL_TICKS);
        assertEquals(94, balance(jon));
        assertTrue(shop.isEmpty());
    }

    @Test
    void theConfigScreenChoosesModeAndItemForTheOwnerOrAnOperator() {
        ServerPlayer kim = join("Kim", 0);
        Tier2ShopBlockEntity shop = place(kim, ShopBlocks.TIER2_ID, Tier2ShopBlockEntity.class);
        ServerPlayer leo = join("Leo", 0);
        leo.level().useBlock(leo, shop.getBlockPos());
        assertEquals("This Shop Block belongs to Kim.", lastMessage(leo));
        assertNull(Minecraft.getInstance().screen);
        leo.setPermissionLevel(2);
        leo.level().useBlock(leo, shop.getBlockPos());
        assertInstanceOf(ShopBlockConfigScreen.class, Minecraft.getInstance().screen);

        Minecraft.getInstance().connectAs(kim);
        kim.level().useBlock(kim, shop.getBlockPos());
        Minecraft mc = Minecraft.getInstance();
        mc.click(40, 50);   // mode button: SELL -> BUY
        assertEquals(ShopBlockMode.BUY, shop.getMode());
        mc.click(220, 50);  // search box
        mc.type("cobblestone");
        mc.click(50, 104);  // SELECT on the first card
        assertEquals("minecraft:cobblestone", shop.getConfiguredItemId());
        assertEquals("blocks", shop.getConfiguredCategoryId());
        assertEquals(ShopBlockMode.BUY, shop.getMode());
        assertEquals("buy", lastPayload(kim, ShopPackets.ShopBlockConfigSnapshotPayload.class).mode());
    }

    @Test
    void aShopBlockKeepsItsStateOverARestartAndDropsItsBufferWhenBroken() {
        ServerPlayer max = join("Max", 0);
        Tier2ShopBlockEntity shop = place(max, ShopBlocks.TIER2_ID, Tier2ShopBlockEntity.class);
        select(shop.getBlockPos(), "buy");
        shop.setItem(3, stack("cobblestone", 20));
        CompoundTag saved = shop.saveWithoutMetadata(SERVER.registryAccess());
        Tier2ShopBlockEntity loaded = new Tier2ShopBlockEntity(shop.getBlockPos(), shop.getBlockState());
        loaded.loadWithComponents(saved, SERVER.registryAccess());
        assertEquals(max.getUUID(), loaded.getOwnerUuid());
        assertEquals("Max", loaded.getOwnerName());
        assertEquals(ShopBlockMode.BUY, loaded.getMode());
        assertEquals("minecraft:cobblestone", loaded.getConfiguredItemId());
        assertEquals(20, loaded.getItem(3).getCount());

        max.level().destroyBlock(shop.getBlockPos(), true);
        int dropped = max.level().allEntities().stream().filter(e -> e instanceof ItemEntity item && item.getItem().getCount() == 20)
                .mapToInt(e -> 1).sum();
        assertEquals(1, dropped);
        assertTrue(shop.isEmpty());
    }
}
