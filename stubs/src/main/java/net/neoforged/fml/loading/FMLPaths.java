// Stand-in for NeoForge's FMLPaths (host API; not the real class): the config folder in the game folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return gameDir.resolve(relative); }

    /** Stand-in: sets the game (run) folder; default ./run. */
    public static void setGameDir(Path dir) { gameDir = dir; }
}
