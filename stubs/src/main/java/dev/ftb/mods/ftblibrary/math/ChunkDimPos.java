// Stand-in for the chunk-position type of dev.ftb.mods.ftblibrary.math (claim-mod library API; not the real class): a dimension plus chunk coordinates.
package dev.ftb.mods.ftblibrary.math;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ChunkDimPos(ResourceKey<Level> dimension, int x, int z) {
}
