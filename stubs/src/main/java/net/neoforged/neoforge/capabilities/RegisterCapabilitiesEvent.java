// Stand-in for NeoForge's RegisterCapabilitiesEvent (host API; not the real class): mod bus, binds capability providers to block-entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
                                                                 ICapabilityProvider<? super BE, C, T> provider) {
        capability.register(type, provider);
    }
}
