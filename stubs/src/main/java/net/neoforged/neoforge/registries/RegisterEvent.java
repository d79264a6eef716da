// Stand-in for NeoForge's RegisterEvent (not the real class): mod bus, fired once per registry; DeferredRegisters fill it.
package net.neoforged.neoforge.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) { this.registry = registry; }

    public Registry<?> getRegistry() { return registry; }

    /** Stand-in for the loader: posts the event for blocks, then items, then block-entity types, in vanilla order. */
    public static void postAll(IEventBus modBus) {
        for (Registry<?> registry : List.<Registry<?>>of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE)) {
            modBus.post(new RegisterEvent(registry));
        }
    }
}
