// Stand-in for Minecraft's BlockBehaviour (host API; not the real class): block properties and overridable block hooks.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    /** Right-click with an empty hand; vanilla default does nothing. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Called when the block is replaced; vanilla removes the block entity when the block changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    public static class Properties {
        private float destroyTime, explosionResistance;
        private SoundType soundType = SoundType.STONE;

        public static Properties of() { return new Properties(); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime; this.explosionResistance = Math.max(0, explosionResistance); return this;
        }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }

        public float destroyTime() { return destroyTime; }
        public float explosionResistance() { return explosionResistance; }
        public SoundType soundType() { return soundType; }
    }
}
