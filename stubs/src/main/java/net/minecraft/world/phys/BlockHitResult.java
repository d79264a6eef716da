// Stand-in for Minecraft's BlockHitResult (host API; not the real class): which block was clicked (vanilla also keeps the hit point and face; nothing reads them).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult {
    private final BlockPos blockPos;

    public BlockHitResult(BlockPos blockPos) {
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() { return blockPos; }
}
