// Stand-in for Minecraft's BlockHitResult (host API; not the real class): where a block was clicked.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this.location = location; this.direction = direction; this.blockPos = blockPos; this.inside = inside;
    }

    public BlockPos getBlockPos() { return blockPos; }
}
