package com.elrezo.economy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.Launcher;

/**
 * A running game for tests: the mod loaded and the server started by the stand-in loader in a
 * fresh game folder, so the commands come from the mod's own RegisterCommandsEvent listener.
 */
public final class TestGame {
    public final Path gameDir;
    public final Launcher launcher;
    public final MinecraftServer server;

    public TestGame(Path gameDir) {
        this.gameDir = gameDir;
        try {
            this.launcher = Launcher.start(gameDir);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        this.server = launcher.server;
    }

    public static Path configDir(Path gameDir) {
        return gameDir.resolve("config").resolve("migueleconomymax");
    }

    /** Starts on the shipped config.toml with one "key = value" line replaced. */
    public static TestGame withConfig(Path gameDir, String line) throws IOException {
        Files.createDirectories(configDir(gameDir));
        String defaults = new String(TestGame.class.getResourceAsStream("/defaults/config.toml").readAllBytes());
        String key = line.substring(0, line.indexOf(' '));
        Files.writeString(configDir(gameDir).resolve("config.toml"), defaults.replaceAll("(?m)^" + key + " = .*$", line));
        return new TestGame(gameDir);
    }

    /** Stops this server the way the host does and starts the game again in the same folder. */
    public TestGame restart() {
        launcher.stop();
        return new TestGame(gameDir);
    }

    public ServerPlayer join(String name) {
        return server.joinPlayer(name, id(name));
    }

    public ServerPlayer op(String name) {
        ServerPlayer player = join(name);
        player.setPermissionLevel(2);
        return player;
    }

    public static UUID id(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public int run(ServerPlayer player, String command) {
        return server.getCommands().run(player.createCommandSourceStack(), command);
    }

    public int console(String command) {
        return server.getCommands().run(server.createCommandSourceStack(), command);
    }

    public static long balance(ServerPlayer player) {
        return MiguelEconomy.getEconomyService().getBalance(player.getUUID());
    }

    /** Everything the player was told since the last call, one message per line. */
    public static String chat(ServerPlayer player) {
        String text = player.messages().stream().map(Component::getString).collect(Collectors.joining("\n"));
        player.messages().clear();
        return text;
    }

    /** The first click command in the player's messages that starts with the prefix, or null. */
    public static String clickCommand(ServerPlayer player, String prefix) {
        List<Component> pending = new ArrayList<>(player.messages());
        while (!pending.isEmpty()) {
            Component component = pending.remove(0);
            var click = component.getStyle().getClickEvent();
            if (click != null && click.getValue().startsWith(prefix)) {
                return click.getValue();
            }
            pending.addAll(component.getSiblings());
        }
        return null;
    }
}
