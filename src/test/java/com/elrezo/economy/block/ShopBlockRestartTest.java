/*
 * Places and configures a tier 1 shop block and fills its buffer, then restarts the game in the
 * same folder. After the restart, owner UUID, owner name, configured item and buffer must all come
 * back with the world. The block is then broken, and its 20 cobblestone must drop as a single item
 * entity.
 */
package com.elrezo.economy.block;

import static org.junit.jupiter.api.Assertions.*;

import com.elrezo.economy.TestGame;
import com.elrezo.economy.shop.ShopPackets;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShopBlockRestartTest {
    @Test
    void aPlacedTier1ShopBlockKeepsOwnerItemAndBufferOverARestartAndDropsItWhenBroken(@TempDir Path gameDir) {
        TestGame game = new TestGame(gameDir);
        ServerPlayer ann = game.join("Ann");
        TestGame.playAs(ann);
        Block block = BuiltInRegistries.BLOCK.getValue(ResourceLocation.fromNamespaceAndPath("migueleconomy", ShopBlocks.TIER1_ID));
        BlockPos pos = new BlockPos(3, 64, 5);
        ann.level().placeBlock(pos, block, ann, new ItemStack(block));
        // Goes out from the client, which playAs set to Ann, so Ann is the one who configures the
        // block.
        TestGame.send(new ShopPackets.ShopBlockSelectItemPayload(pos, "blocks", "minecraft:cobblestone", "sell"));
        ((Tier1ShopBlockEntity) ann.level().getBlockEntity(pos)).setItem(0, new ItemStack(Items.COBBLESTONE, 20));

        // restart stops this server and starts a new one, so the block entity must be fetched
        // again from the new server's overworld.
        game = game.restart();
        Tier1ShopBlockEntity shop = (Tier1ShopBlockEntity) game.server.overworld().getBlockEntity(pos);
        assertEquals(ann.getUUID(), shop.getOwnerUuid());
        assertEquals("Ann", shop.getOwnerName());
        assertEquals("minecraft:cobblestone", shop.getConfiguredItemId());
        assertEquals(20, shop.getItem(0).getCount());
        assertSame(Items.COBBLESTONE, shop.getItem(0).getItem());

        // The filter keeps only cobblestone item entities, so the list holds just the buffer's
        // drop, and it must be one stack of 20.
        game.server.overworld().destroyBlock(pos, false);
        assertEquals(List.of(20), game.server.overworld().allEntities().stream()
            .filter(e -> e instanceof ItemEntity item && item.getItem().getItem() == Items.COBBLESTONE)
            .map(e -> ((ItemEntity) e).getItem().getCount()).toList());
        // After breaking, the reloaded entity's slot is empty: the buffer moved into the dropped
        // entity.
        assertTrue(shop.getItem(0).isEmpty());
    }
}
