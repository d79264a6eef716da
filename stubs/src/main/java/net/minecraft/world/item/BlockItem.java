// Stand-in for Minecraft's BlockItem (host API; not the real class): the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() { return block; }

    /** Named like its block: "block.namespace.path" (the item shares the block's id). */
    @Override
    public String getDescriptionId() { return descriptionId("block"); }
}
