// Stand-in for Minecraft's MappedRegistry (host API; not the real class): the registry implementation.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps every entry in three views: by id in registration order, by value identity, and by numeric
 * id as the list index.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public T getValue(ResourceLocation id) { return byLocation.get(id); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public ResourceLocation getKey(T value) { return byValue.get(value); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public int getId(T value) { return byNumber.indexOf(value); }
    @Override public T byId(int id) { return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null; }
    @Override public int size() { return byLocation.size(); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byLocation.values()).iterator(); }

    /** Re-registering an id replaces its entry in the same slot, so tests can build the mod more than once per JVM. */
    @Override
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // Vanilla throws when an id is registered twice or once the registry is frozen; this stub
        // never freezes and replaces the entry instead.
        T old = byLocation.put(id, value);
        if (old != null) {
            byValue.remove(old);
            byNumber.set(byNumber.indexOf(old), value);
        } else {
            byNumber.add(value);
        }
        byValue.put(value, id);
        return value;
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
