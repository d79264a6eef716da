// Stand-in for NeoForge's RegisterCapabilitiesEvent (host API; not the real class): mod bus, binds capability providers to block-entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
                                                                 ICapabilityProvider<? super BE, C, T> provider) {
        capability.register(type, provider);
    }

    /** Stand-in lookup for tests: the capability of the block entity at pos (same as Level.getCapability). */
    public static <T, C> T getCapability(BlockCapability<T, C> capability, Level level, BlockPos pos, C side) {
        return level.getCapability(capability, pos, side);
    }
}
