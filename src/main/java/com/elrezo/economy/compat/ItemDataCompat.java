package com.elrezo.economy.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Parses vanilla item data components from JSON.
 */
public final class ItemDataCompat {
    /** The JSON key the item data components are stored under. */
    public static final String DATA_KEY = "components";

    private ItemDataCompat() {}

    /**
     * Builds a stack for {@code itemId} carrying the components in {@code dataJson}.
     *
     * @throws IllegalArgumentException if the JSON is malformed or invalid for this item
     */
    public static ItemStack stackWithData(String itemId, String dataJson, MinecraftServer server) {
        JsonElement data;
        try {
            data = JsonParser.parseString(dataJson);
        } catch (Exception e) {
            // Error messages name DATA_KEY so that they point at the JSON key the caller supplied.
            throw new IllegalArgumentException("'" + DATA_KEY + "' is not valid JSON: " + e.getMessage());
        }
        if (!data.isJsonObject()) {
            throw new IllegalArgumentException("'" + DATA_KEY + "' must be a JSON object");
        }

        // Route the JSON through the vanilla item-stack codec so the components are validated.
        JsonObject stackJson = new JsonObject();
        stackJson.addProperty("id", itemId);
        // The count is fixed at 1, so the data cannot set the stack size.
        stackJson.addProperty("count", 1);
        stackJson.add("components", data);

        StringBuilder error = new StringBuilder();
        // RegistryOps gives the codec the server's registries, so components that refer to
        // registry entries can resolve.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        Optional<ItemStack> result = ItemStack.CODEC.parse(ops, stackJson)
                .resultOrPartial(message -> error.append(message));
        // An empty result, such as air, is rejected as well, and so is a partial stack that lost
        // the components the codec reported as invalid.
        if (result.isEmpty() || result.get().isEmpty() || !error.isEmpty()) {
            throw new IllegalArgumentException("'" + DATA_KEY + "' is not valid for " + itemId
                    + (error.isEmpty() ? "" : ": " + error));
        }
        return result.get();
    }
}
