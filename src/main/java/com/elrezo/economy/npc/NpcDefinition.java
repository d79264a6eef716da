/*
 * Holds one NPC's settings and its ability list, gives filtered views of that list and writes the
 * whole definition back to JSON. The constructor copies the abilities once. Every filter streams
 * over that copy, so each view keeps definition order. toJson walks the same list and picks the
 * keys for each ability by its record type.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** One NPC read from {@code npcs/<id>.json}: its name, entity type and abilities in file order. */
public final class NpcDefinition {

    private final String id;
    private final String name;
    private final String entityId;
    private final boolean nameVisible;
    /**
     * Unmodifiable; getAbilities hands out this same list, so callers cannot add or remove
     * abilities.
     */
    private final List<NpcAbility> abilities;

    public NpcDefinition(String id, String name, String entityId, boolean nameVisible, List<NpcAbility> abilities) {
        this.id = id;
        this.name = name;
        this.entityId = entityId;
        this.nameVisible = nameVisible;
        // List.copyOf throws NullPointerException on a null list or a null entry.
        this.abilities = List.copyOf(abilities);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEntityId() {
        return entityId;
    }

    public boolean isNameVisible() {
        return nameVisible;
    }

    public List<NpcAbility> getAbilities() {
        return abilities;
    }

    public List<NpcAbility.CommandsAbility> getCommandsAbilities() {
        return ofType(NpcAbility.CommandsAbility.class);
    }

    public List<NpcAbility.DialogueAbility> getDialogueAbilities() {
        return ofType(NpcAbility.DialogueAbility.class);
    }

    /** Shop, banker, market and orders abilities in definition order; the NPC menu indexes this list. */
    public List<NpcAbility> getOpenableAbilities() {
        // For abilities [dialogue, shop, banker] this gives [shop, banker], so menu index 0 is the
        // shop; a new list is built on each call.
        return abilities.stream()
                .filter(a -> !(a instanceof NpcAbility.DialogueAbility || a instanceof NpcAbility.CommandsAbility))
                .toList();
    }

    private <T extends NpcAbility> List<T> ofType(Class<T> type) {
        // Filters with isInstance before the cast, so the cast cannot fail; the list that toList
        // returns is unmodifiable.
        return abilities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The file form NpcService reads back: the same keys, inline shop items included. */
    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        root.addProperty("id", id);
        root.addProperty("name", name);
        // The entity id is written under the key entity, not entityId.
        root.addProperty("entity", entityId);
        root.addProperty("nameVisible", nameVisible);
        JsonArray array = new JsonArray();
        for (NpcAbility ability : abilities) {
            JsonObject obj = new JsonObject();
            // The switch covers every record of the sealed interface and has no default, so a new
            // ability type will not compile here until it gets a case.
            switch (ability) {
                case NpcAbility.ShopAbility shop -> {
                    obj.addProperty("type", "shop");
                    // A category shop writes only its category; an inline shop writes shopName and
                    // items and no category key.
                    if (!shop.isInline()) {
                        obj.addProperty("category", shop.categoryId());
                    } else {
                        obj.addProperty("shopName", shop.shopName());
                        JsonArray items = new JsonArray();
                        for (ShopEntry entry : shop.items()) {
                            items.add(ShopService.entryToJson(entry));
                        }
                        obj.add("items", items);
                    }
                }
                case NpcAbility.BankerAbility banker -> obj.addProperty("type", "banker");
                case NpcAbility.MarketAbility market -> obj.addProperty("type", "market");
                case NpcAbility.OrdersAbility orders -> obj.addProperty("type", "orders");
                case NpcAbility.DialogueAbility dialogue -> {
                    obj.addProperty("type", "dialogue");
                    obj.add("lines", strings(dialogue.lines()));
                    obj.addProperty("delayTicks", dialogue.delayTicks());
                }
                case NpcAbility.CommandsAbility commands -> {
                    obj.addProperty("type", "commands");
                    obj.add("commands", strings(commands.commands()));
                }
            }
            // Writes one object per ability, so the array has as many elements as the list, in the
            // same order.
            array.add(obj);
        }
        root.add("abilities", array);
        return root;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }
}
