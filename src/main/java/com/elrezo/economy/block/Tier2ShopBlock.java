/*
 * Provides a buy-or-sell shop block that creates a Tier2ShopBlockEntity and ticks it only for the
 * registered tier 2 type. When a player places the block on the server, the player becomes its
 * owner. A server-side empty-hand click first lets the entity claim an owner if it has none. It
 * then checks ShopActionHandler.canConfigure against the stored owner and either sends a config
 * snapshot through ShopNetworkBridge or names the owner. Replacing it with a different block runs
 * the entity's handleRemoval before the vanilla removal.
 */
package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopNetworkBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Buy or sell shop block. The placer owns it (an unowned one is claimed by the first player to use
 * it); right-clicking opens its config screen for the owner or an operator. Breaking it drops the
 * buffer.
 */
public class Tier2ShopBlock extends Block implements EntityBlock {
    public Tier2ShopBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Tier2ShopBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only our own type is ticked; the block entity's tick skips the client itself.
        return type == ShopBlockEntityTypes.tier2()
                ? (BlockEntityTicker<T>) (BlockEntityTicker<Tier2ShopBlockEntity>) Tier2ShopBlockEntity::tick
                : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer on the server becomes owner here; blocks placed any other way rely
        // on the claim at first use.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof Tier2ShopBlockEntity blockEntity) {
            blockEntity.setOwner(player.getUUID(), player.getName().getString());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // On the client this only reports success; all decisions are made on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof Tier2ShopBlockEntity blockEntity) {
            // Must come before the permission check, so a player who claims the block on this
            // click passes the check on the same click.
            blockEntity.claimOwnerIfMissing(serverPlayer);
            if (ShopActionHandler.canConfigure(serverPlayer, blockEntity.getOwnerUuid())) {
                ShopNetworkBridge.openShopBlockConfig(serverPlayer,
                        MiguelEconomy.getShopActionHandler().createShopBlockConfigSnapshot(pos, blockEntity));
            } else {
                // A blank stored name is shown as "someone else".
                serverPlayer.sendSystemMessage(Component.literal("This Shop Block belongs to "
                        + (blockEntity.getOwnerName().isBlank() ? "someone else" : blockEntity.getOwnerName()) + "."), false);
            }
        }
        // Consumed even when the player or entity type did not match, so the click is not passed
        // on.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change of this same block (none exist today) must not empty the buffer.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof Tier2ShopBlockEntity blockEntity) {
            // Runs before super.onRemove, while the block entity still exists to drop its buffer.
            blockEntity.handleRemoval(level, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
