/*
 * Thin static wrappers over the built-in item and entity-type registries, plus id parsing and
 * entity creation for commands.
 */
package com.elrezo.economy.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class RegistryCompat {
    private RegistryCompat() {
    }

    public static Item itemById(ResourceLocation id) {
        return BuiltInRegistries.ITEM.getValue(id);
    }

    /**
     * Throws on invalid characters; an id without a colon gets the default namespace.
     */
    public static ResourceLocation parse(String id) {
        return ResourceLocation.parse(id);
    }

    /**
     * Lets callers check that an id is registered before they look it up with itemById.
     */
    public static boolean hasItem(ResourceLocation id) {
        return BuiltInRegistries.ITEM.containsKey(id);
    }

    public static ResourceLocation itemKey(Item item) {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    public static Iterable<ResourceLocation> itemIds() {
        return BuiltInRegistries.ITEM.keySet();
    }

    /**
     * The registry itself serves as the Iterable, so no copy is made.
     */
    public static Iterable<Item> items() {
        return BuiltInRegistries.ITEM;
    }

    public static EntityType<?> entityTypeById(ResourceLocation id) {
        return BuiltInRegistries.ENTITY_TYPE.getValue(id);
    }

    public static boolean hasEntityType(ResourceLocation id) {
        return BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * Creates the entity with the COMMAND spawn reason but does not add it to the level; the
     * result can be null.
     */
    public static Entity createEntity(EntityType<?> type, ServerLevel level) {
        return type.create(level, EntitySpawnReason.COMMAND);
    }
}
