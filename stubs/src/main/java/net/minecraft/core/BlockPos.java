// Stand-in for Minecraft's BlockPos (host API; not the real class): a block position, packable into one long.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    // 26 bits x (top), 26 bits z, 12 bits y (bottom), each two's complement.
    private static final long MASK_XZ = (1L << 26) - 1;
    private static final long MASK_Y = (1L << 12) - 1;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static long asLong(int x, int y, int z) {
        return (x & MASK_XZ) << 38 | (z & MASK_XZ) << 12 | (y & MASK_Y);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }
}
