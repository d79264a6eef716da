// Stand-in for Minecraft's ByteBufCodecs (host API; not the real class): the basic wire codecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Only these four codecs exist here; Minecraft's ByteBufCodecs also offers fixed-width ones such
 * as INT, LONG and FLOAT.
 */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override public Boolean decode(ByteBuf buf) { return buf.readBoolean(); }
        @Override public void encode(ByteBuf buf, Boolean value) { buf.writeBoolean(value); }
    };
    StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override public Integer decode(ByteBuf buf) { return FriendlyByteBuf.readVarInt(buf); }
        @Override public void encode(ByteBuf buf, Integer value) { FriendlyByteBuf.writeVarInt(buf, value); }
    };
    StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override public Long decode(ByteBuf buf) { return FriendlyByteBuf.readVarLong(buf); }
        @Override public void encode(ByteBuf buf, Long value) { FriendlyByteBuf.writeVarLong(buf, value); }
    };
    StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override public String decode(ByteBuf buf) { return FriendlyByteBuf.readUtf(buf, FriendlyByteBuf.MAX_STRING_LENGTH); }
        @Override public void encode(ByteBuf buf, String value) { FriendlyByteBuf.writeUtf(buf, value, FriendlyByteBuf.MAX_STRING_LENGTH); }
    };
}
