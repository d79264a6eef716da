package com.elrezo.economy.claim;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import standin.Launcher;

/** Test helpers for the claim and dashboard tests: the mod started by the stand-in loader with given settings. */
public final class LoadedMod {
    private LoadedMod() {
    }

    /** Starts the mod in gameDir with the shipped config.toml, the given keys replaced. */
    public static Launcher start(Path gameDir, Map<String, String> settings) throws Exception {
        writeConfig(gameDir.resolve("config").resolve("migueleconomymax"), settings);
        return Launcher.start(gameDir);
    }

    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get().resolve("migueleconomymax");
    }

    public static void writeConfig(Path configDir, Map<String, String> settings) throws IOException {
        String text;
        try (InputStream in = LoadedMod.class.getResourceAsStream("/defaults/config.toml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, String> e : settings.entrySet()) {
            text = text.replaceAll("(?m)^" + e.getKey() + " = .*$", Matcher.quoteReplacement(e.getKey() + " = " + e.getValue()));
        }
        Files.createDirectories(configDir);
        Files.writeString(configDir.resolve("config.toml"), text);
    }

    /** Ticks (which delivers async callbacks) until the console got a line containing the text. */
    public static String awaitConsole(Launcher game, String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !text(game.server.consoleMessages()).contains(expected); i++) {
            game.tick(1);
            Thread.sleep(10);
        }
        return text(game.server.consoleMessages());
    }

    public static String text(List<Component> messages) {
        return messages.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }
}
