// Stand-in for NeoForge's FMLPaths (host API; not the real class): the game folder and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return relative.isEmpty() ? gameDir : gameDir.resolve(relative); }

    /** Stand-in: sets the game (run) folder; default ./run. */
    public static void setGameDir(Path dir) { gameDir = dir; }
}
