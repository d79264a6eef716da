// Stand-in for Minecraft's BlockEntityType (host API; not the real class): the registered kind of a block entity; the mod's blocks create their entities themselves (EntityBlock.newBlockEntity).
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /** The factory and the valid blocks are not kept: nothing in the stand-in creates or checks entities through the type. */
    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
