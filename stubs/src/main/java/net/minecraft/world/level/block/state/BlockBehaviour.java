// Stand-in for Minecraft's BlockBehaviour (host API; not the real class): block properties and overridable block hooks.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected BlockBehaviour(Properties properties) { }

    /** Right-click with an empty hand; vanilla default does nothing. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Called when the block is replaced; vanilla removes the block entity when the block changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    /** The stand-in has no mining, explosions or block sounds, so nothing reads these and they are not kept. */
    public static class Properties {
        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) { return this; }
        public Properties sound(SoundType soundType) { return this; }
    }
}
