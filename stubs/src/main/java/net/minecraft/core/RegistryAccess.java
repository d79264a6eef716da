// Stand-in for Minecraft's RegistryAccess (host API; not the real class): the server's registries.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    interface Frozen extends RegistryAccess {
    }

    /** Internal: the access over BuiltInRegistries that servers and client levels hand out. */
    Frozen BUILTIN = new Frozen() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(key.location());
            if (registry == null) {
                throw new IllegalStateException("Missing registry: " + key.location());
            }
            return (Registry<T>) registry;
        }
    };
}
