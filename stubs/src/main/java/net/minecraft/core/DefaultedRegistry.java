// Stand-in for Minecraft's DefaultedRegistry (host API; not the real class): unknown ids give the default entry.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
