// Stand-in for Minecraft's ItemStack (host API; not the real class): a mutable count of an item with its data components, and its codecs.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

/**
 * Holds an item, a count and a flat map of the components set on the stack, with a map codec and a
 * VarInt stream codec over that map. Unlike the real class, there are no item default components,
 * so nothing can be removed from a stack, and only the components set on it take part in get,
 * comparison, copying and both codecs.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * {"id": "ns:path", "count": 1..99, "components": {"minecraft:custom_data": {...}}}. Air and unknown ids fail;
     * a bad component or a count out of range fails with a partial result: the stack without that component, or clamped.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> mapResult = ops.getMap(input);
            if (mapResult.isError()) {
                return DataResult.error(mapResult.error()::get);
            }
            Map<String, T> map = mapResult.getOrThrow();
            if (!map.containsKey("id")) {
                return DataResult.error(() -> "No key id in MapLike" + map.keySet());
            }
            DataResult<String> idString = ops.getStringValue(map.get("id"));
            if (idString.isError()) {
                return DataResult.error(idString.error()::get);
            }
            ResourceLocation id = ResourceLocation.tryParse(idString.getOrThrow());
            if (id == null) {
                return DataResult.error(() -> "Not a valid resource location: " + idString.getOrThrow());
            }
            Registry<Item> items = itemRegistry(ops);
            if (!items.containsKey(id)) {
                return DataResult.error(() -> "Unknown registry key in " + Registries.ITEM + ": " + id);
            }
            Item item = items.getValue(id);
            if (item == Items.AIR) {
                return DataResult.error(() -> "Item must not be minecraft:air");
            }
            ItemStack stack = new ItemStack(item);
            List<String> errors = new ArrayList<>();
            if (map.containsKey("count")) {
                DataResult<Number> count = ops.getNumberValue(map.get("count"));
                if (count.isError()) {
                    return DataResult.error(count.error()::get);
                }
                int n = count.getOrThrow().intValue();
                if (n < 1 || n > 99) {
                    errors.add("Value must be within range [1;99]: " + n);
                }
                stack.count = Math.min(Math.max(n, 1), 99);
            }
            if (map.containsKey("components")) {
                DataResult<Map<String, T>> components = ops.getMap(map.get("components"));
                if (components.isError()) {
                    return DataResult.error(components.error()::get);
                }
                for (Map.Entry<String, T> entry : components.getOrThrow().entrySet()) {
                    ResourceLocation typeId = ResourceLocation.tryParse(entry.getKey());
                    // A component key with a leading ! (a removal) fails to parse here, so it is
                    // reported as an unknown type, whereas the real codec accepts it.
                    DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
                    if (type == null) {
                        errors.add("No component with type: '" + entry.getKey() + "'");
                        continue;
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getValue());
                    if (value.isError()) {
                        errors.add(entry.getKey() + ": " + value.error().get());
                        continue;
                    }
                    stack.components.put(type, value.getOrThrow());
                }
            }
            return errors.isEmpty() ? DataResult.success(stack) : DataResult.error(() -> String.join("; ", errors), stack);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) {
                return DataResult.error(() -> "Item must not be minecraft:air");
            }
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(itemRegistry(ops).getKey(stack.item).toString()));
            map.put("count", ops.createInt(stack.count));
            if (!stack.components.isEmpty()) {
                Map<String, T> components = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
                    DataResult<T> value = ((Codec) entry.getKey().codec()).encodeStart(ops, entry.getValue());
                    if (value.isError()) {
                        return DataResult.error(value.error()::get);
                    }
                    components.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()).toString(), value.getOrThrow());
                }
                map.put("components", ops.createMap(components));
            }
            return DataResult.success(ops.createMap(map));
        }
    };

    /**
     * Wire form: VarInt count (> 0), VarInt item network id, VarInt number of set components, VarInt number of
     * removed ones (always 0 here), then per component its VarInt type id and value. Empty stacks are refused both ways.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) {
                throw new IllegalStateException("Empty ItemStack not allowed");
            }
            Registry<Item> items = buf.registryAccess().lookupOrThrow(Registries.ITEM);
            int itemId = buf.readVarInt();
            if (itemId < 0 || itemId >= items.size()) {
                throw new IllegalStateException("Unknown item network id: " + itemId);
            }
            ItemStack stack = new ItemStack(items.byId(itemId), count);
            int added = buf.readVarInt();
            int removed = buf.readVarInt();
            for (int i = 0; i < added; i++) {
                int typeId = buf.readVarInt();
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(typeId);
                if (type == null) {
                    throw new IllegalStateException("Unknown data component type id: " + typeId);
                }
                stack.components.put(type, type.streamCodec().decode(buf));
            }
            // The removed type ids are read only to move past them and are then dropped, where the
            // real decoder would take those item defaults off the stack.
            for (int i = 0; i < removed; i++) {
                buf.readVarInt();
            }
            if (stack.isEmpty()) {
                throw new IllegalStateException("Empty ItemStack not allowed");
            }
            return stack;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Empty ItemStack not allowed");
            }
            buf.writeVarInt(stack.count);
            buf.writeVarInt(buf.registryAccess().lookupOrThrow(Registries.ITEM).getId(stack.item));
            buf.writeVarInt(stack.components.size());
            buf.writeVarInt(0);
            for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
                buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(entry.getKey()));
                ((StreamCodec) entry.getKey().streamCodec()).encode(buf, entry.getValue());
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private static <T> Registry<Item> itemRegistry(DynamicOps<T> ops) {
        return ops instanceof RegistryOps<T> registryOps ? registryOps.lookupProvider().lookupOrThrow(Registries.ITEM)
                : BuiltInRegistries.ITEM;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    /** Air for an empty stack. */
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }

    // EMPTY is shared, so it never changes.
    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    /**
     * Reads only the item's default limit; a max_stack_size component set on the stack is ignored,
     * unlike the real class, which uses that component.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    /**
     * Always the item's own name; a custom_name component set on the stack does not change it, as
     * it would in the real class.
     */
    public Component getHoverName() { return getItem().getName(this); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    /** Returns the previous value; null removes the component. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public DataComponentPatch getComponentsPatch() {
        return components.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(components);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    /** Same item and equal components; counts are ignored. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components);
    }

    /** NBT form (the CODEC over NbtOps), merged into {@code into}, e.g. {Slot:0b,id:"minecraft:stone",count:5}. */
    public Tag save(HolderLookup.Provider registries, Tag into) {
        Tag saved = CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), this).getOrThrow();
        if (into instanceof CompoundTag target && saved instanceof CompoundTag source) {
            source.getAllKeys().forEach(k -> target.put(k, source.get(k)));
            return target;
        }
        return saved;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, registries), tag)
                .resultOrPartial(message -> System.err.println("[stand-in] Tried to load invalid item: " + message));
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
