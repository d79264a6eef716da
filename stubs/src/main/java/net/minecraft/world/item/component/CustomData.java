// Stand-in for Minecraft's CustomData (host API; not the real class): the minecraft:custom_data component, an immutable CompoundTag.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class CustomData {
    /** A map in any format, held as NBT (JSON numbers become the narrowest numeric tag). */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            if (ops.getMap(input).isError()) {
                return DataResult.error(() -> "Not a compound tag: " + input);
            }
            return DataResult.success(new CustomData(((CompoundTag) ops.convertTo(NbtOps.INSTANCE, input)).copy()));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData value) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, value.tag.copy()));
        }
    };
    public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CustomData decode(ByteBuf buf) {
            Tag tag = FriendlyByteBuf.readNbt(buf);
            if (!(tag instanceof CompoundTag compound)) {
                throw new IllegalStateException("Expected a compound tag, got " + tag);
            }
            return new CustomData(compound);
        }

        @Override
        public void encode(ByteBuf buf, CustomData value) {
            FriendlyByteBuf.writeNbt(buf, value.tag);
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /** Keeps a copy, so later changes to {@code tag} do not reach the stack. */
    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    @Override public boolean equals(Object o) { return o instanceof CustomData d && tag.equals(d.tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
