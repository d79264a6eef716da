// Stand-in for Minecraft's HolderLookup (host API; not the real class): access to registries by key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        /** Internal shape (real: a RegistryLookup): the registry itself; throws when it is missing. */
        <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);
    }
}
