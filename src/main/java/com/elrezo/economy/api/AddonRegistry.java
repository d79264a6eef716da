/*
 * Finds addon implementations with ServiceLoader, using the addon interface's class loader, and
 * keeps each one that loads in a list. Each addon gets a config path under the addons folder of
 * the config directory. reloadConfigs runs at the end of construction and can run again later. An
 * exception from one addon's loadConfig is printed and the loop moves on to the next addon.
 */
package com.elrezo.economy.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/** The addons found on the class path when the economy started, in discovery order. */
public class AddonRegistry {
    private final Path addonConfigDir;
    private final List<MiguelEconomyAddon> addons = new ArrayList<>();

    public AddonRegistry(Path configDir) {
        this.addonConfigDir = configDir.resolve("addons");
        Iterator<MiguelEconomyAddon> found = ServiceLoader.load(MiguelEconomyAddon.class, MiguelEconomyAddon.class.getClassLoader()).iterator();
        while (true) {
            try {
                // Both hasNext and next are inside the try, because either can throw
                // ServiceConfigurationError for a bad provider entry.
                if (!found.hasNext()) {
                    break;
                }
                addons.add(found.next());
            } catch (ServiceConfigurationError | LinkageError e) {
                // One broken addon is skipped; the others and the economy still load.
                System.err.println("[MiguelEconomy] Skipped an addon that failed to load: " + e);
            }
        }
        reloadConfigs();
    }

    public List<MiguelEconomyAddon> getAddons() {
        // Returns an unmodifiable copy, so callers cannot change the registry's list.
        return List.copyOf(addons);
    }

    public void reloadConfigs() {
        for (MiguelEconomyAddon addon : addons) {
            try {
                // The file name is the addon id plus .toml, so id "bank" reads addons/bank.toml.
                addon.loadConfig(addonConfigDir.resolve(addon.id() + ".toml"));
            } catch (RuntimeException e) {
                System.err.println("[MiguelEconomy] Addon " + addon.id() + " failed to load its config: " + e);
            }
        }
    }
}
