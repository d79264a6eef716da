// Stand-in for Minecraft's DataComponentPatch (host API; not the real class): the components a stack sets over its item's defaults.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.registries.BuiltInRegistries;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private final Map<DataComponentType<?>, Object> entries;

    /** Internal: a snapshot of the given components (values are immutable). */
    public DataComponentPatch(Map<DataComponentType<?>, Object> entries) {
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    public boolean isEmpty() { return entries.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o instanceof DataComponentPatch p && entries.equals(p.entries); }

    @Override
    public int hashCode() { return entries.hashCode(); }

    /** Sorted by component id, so equal patches print the same text. */
    @Override
    public String toString() {
        Map<String, Object> sorted = new TreeMap<>();
        entries.forEach((type, value) -> sorted.put(String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)), value));
        StringBuilder out = new StringBuilder("{");
        sorted.forEach((id, value) -> out.append(out.length() > 1 ? ", " : "").append(id).append("=>").append(value));
        return out.append('}').toString();
    }
}
