// Stand-in for Minecraft's NbtOps (host API; not the real class): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number value) { return DoubleTag.valueOf(value.doubleValue()); }
    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    /** NBT lists hold one type: mixed numbers widen to the widest, other mixes are wrapped as {"": value}. */
    @Override
    public Tag createList(List<Tag> values) {
        // This stub always builds a ListTag, where Minecraft's NbtOps turns a list made only of
        // bytes, ints or longs into a byte, int or long array tag.
        ListTag list = new ListTag();
        boolean mixed = values.stream().map(Tag::getId).distinct().count() > 1;
        boolean numeric = values.stream().allMatch(t -> t instanceof NumericTag);
        byte widest = values.stream().map(Tag::getId).max(Byte::compare).orElse(Tag.TAG_END);
        for (Tag value : values) {
            if (!mixed) {
                list.add(value);
            } else if (numeric) {
                Number n = ((NumericTag) value).getAsNumber();
                list.add(switch (widest) {
                    case Tag.TAG_SHORT -> ShortTag.valueOf(n.shortValue());
                    case Tag.TAG_INT -> IntTag.valueOf(n.intValue());
                    case Tag.TAG_LONG -> LongTag.valueOf(n.longValue());
                    case Tag.TAG_FLOAT -> FloatTag.valueOf(n.floatValue());
                    default -> DoubleTag.valueOf(n.doubleValue());
                });
            } else {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", value);
                list.add(wrapper);
            }
        }
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsByte() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag l) {
            return DataResult.success(new ArrayList<>(l));
        }
        if (input instanceof IntArrayTag a) {
            List<Tag> ints = new ArrayList<>();
            for (int v : a.getAsIntArray()) {
                ints.add(IntTag.valueOf(v));
            }
            return DataResult.success(ints);
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, Tag> map = new LinkedHashMap<>();
        c.getAllKeys().forEach(k -> map.put(k, c.get(k)));
        return DataResult.success(map);
    }

    @Override
    public String toString() { return "NBT"; }
}
