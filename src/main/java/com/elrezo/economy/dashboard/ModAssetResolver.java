package com.elrezo.economy.dashboard;

import java.util.List;

/**
 * What the loader tells the dashboard about the installed mods. Each platform gives its own; the
 * dashboard code only sees this.
 */
public interface ModAssetResolver {

    /** One {@code modId@version} per loaded mod. */
    List<String> loadedModDescriptors();

    /** The mod whose file holds {@code assets/<namespace>/}, or null when none does. */
    String modIdForNamespace(String namespace);

    /** The bytes at a path inside the mod's file, or null when it cannot be read. */
    byte[] readAsset(String modId, String assetPath);

    /** Closes whatever was opened to read assets. */
    void release();
}
