// Stand-in for Minecraft's DataComponentType (host API; not the real class): a kind of item data with its codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    /** Internal: the persistent (JSON/NBT) codec. */
    Codec<T> codec();

    /** Internal: the network codec. */
    StreamCodec<? super ByteBuf, T> streamCodec();

    /** Internal: a type with both codecs. */
    static <T> DataComponentType<T> of(Codec<T> codec, StreamCodec<? super ByteBuf, T> streamCodec) {
        return new DataComponentType<>() {
            @Override public Codec<T> codec() { return codec; }
            @Override public StreamCodec<? super ByteBuf, T> streamCodec() { return streamCodec; }
            @Override public String toString() { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
        };
    }
}
