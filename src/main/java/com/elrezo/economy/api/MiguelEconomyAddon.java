package com.elrezo.economy.api;

import java.nio.file.Path;

/**
 * Implemented by other mods that extend the economy. An addon is found through the Java service
 * mechanism: its jar lists the implementing class in
 * META-INF/services/com.elrezo.economy.api.MiguelEconomyAddon.
 */
public interface MiguelEconomyAddon {
    String id();

    String name();

    String version();

    /** Called once found and on every /eco reload with config/migueleconomymax/addons/&lt;id&gt;.toml, which may not exist. */
    default void loadConfig(Path configFile) {
    }
}
