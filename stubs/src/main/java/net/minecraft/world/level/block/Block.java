// Stand-in for Minecraft's Block (host API; not the real class): a block type with its default state and item.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    private final BlockState defaultState = new BlockState(this);

    public Block(BlockBehaviour.Properties properties) { super(properties); }

    public final BlockState defaultBlockState() { return defaultState; }

    /** Called after a placer put the block down (owner hooks); vanilla default does nothing. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** The registered BlockItem for this block, or the item registry's default (air), as vanilla Item.BY_BLOCK. */
    @Override public Item asItem() {
        for (Item item : BuiltInRegistries.ITEM) if (item instanceof BlockItem bi && bi.getBlock() == this) return item;
        return BuiltInRegistries.ITEM.getValue(ResourceLocation.withDefaultNamespace("air"));
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.BLOCK.getKey(this)); }
}
