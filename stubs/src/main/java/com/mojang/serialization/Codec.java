// Stand-in for DataFixerUpper's Codec (host API; not the real class): two-way conversion between a value and any DynamicOps format.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);
}
