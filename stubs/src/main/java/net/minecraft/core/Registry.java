// Stand-in for Minecraft's Registry (host API; not the real class): id <-> value map, iterable in registration order.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    T getValue(ResourceLocation id);
    boolean containsKey(ResourceLocation id);
    ResourceLocation getKey(T value);
    Set<ResourceLocation> keySet();
    /** Network id: the registration index, or -1. */
    int getId(T value);
    T byId(int id);
    int size();

    /** Internal (no host API): adds or replaces an entry; DeferredRegister and the vanilla bootstraps use it. */
    <V extends T> V register(ResourceLocation id, V value);
}
