package com.elrezo.economy.dashboard;

import java.util.List;

/**
 * The loaded mods and item textures, as the dashboard reads them. Until a platform sets its
 * resolver there are no mods and no textures.
 */
public final class ModAssets {
    private static volatile ModAssetResolver resolver;

    private ModAssets() {
    }

    public static void setResolver(ModAssetResolver value) {
        resolver = value;
    }

    public static List<String> loadedMods() {
        ModAssetResolver current = resolver;
        return current == null ? List.of() : current.loadedModDescriptors();
    }

    /** The PNG of an item id such as {@code mymod:ruby}, from the mod that owns its namespace. */
    public static byte[] itemTexture(String itemId) {
        ModAssetResolver current = resolver;
        int colon = itemId.indexOf(':');
        if (current == null || colon < 0) return null;
        String namespace = itemId.substring(0, colon);
        String modId = current.modIdForNamespace(namespace);
        return modId == null ? null
                : current.readAsset(modId, "assets/" + namespace + "/textures/item/" + itemId.substring(colon + 1) + ".png");
    }

    public static void release() {
        ModAssetResolver current = resolver;
        if (current != null) current.release();
    }
}
