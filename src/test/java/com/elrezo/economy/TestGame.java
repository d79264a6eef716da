package com.elrezo.economy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

/**
 * A running game for tests: the mod loaded and the server started by the stand-in loader in a
 * fresh game folder, so the commands come from the mod's own RegisterCommandsEvent listener.
 * The client's GUI is 427x240, so screen tests click at coordinates worked out from the screens'
 * layout at that size.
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

    /** Starts on the shipped config.toml with "key = value" lines replaced. */
    public static TestGame withConfig(Path gameDir, String... lines) throws IOException {
        writeConfig(gameDir, lines);
        return new TestGame(gameDir);
    }

    /** Writes the shipped config.toml with "key = value" lines replaced; a running game reads it on reload. */
    public static void writeConfig(Path gameDir, String... lines) throws IOException {
        Files.createDirectories(configDir(gameDir));
        String text = new String(TestGame.class.getResourceAsStream("/defaults/config.toml").readAllBytes());
        for (String line : lines) {
            String key = line.substring(0, line.indexOf(' '));
            text = text.replaceAll("(?m)^" + key + " = .*$", Matcher.quoteReplacement(line));
        }
        Files.writeString(configDir(gameDir).resolve("config.toml"), text);
    }

    /** Changes settings while running, then reloads them as /eco reload does. */
    public void configure(String... lines) throws IOException {
        writeConfig(gameDir, lines);
        MiguelEconomy.getEconomyService().reload();
    }

    /** Stops this server the way the host does and starts the game again in the same folder. */
    public TestGame restart() {
        launcher.stop();
        return new TestGame(gameDir);
    }

    public ServerPlayer join(String name) {
        return server.joinPlayer(name, id(name));
    }

    /** A player joins with exactly this balance and the items in the first inventory slots (slot 0 is the hand). */
    public ServerPlayer join(String name, long balance, ItemStack... items) {
        ServerPlayer player = join(name);
        var economy = MiguelEconomy.getEconomyService();
        economy.withdraw(player.getUUID(), name, economy.getBalance(player.getUUID()));
        economy.deposit(player.getUUID(), name, balance);
        for (int slot = 0; slot < items.length; slot++) {
            player.getInventory().items.set(slot, items[slot]);
        }
        return player;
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

    public void tick(int count) {
        launcher.tick(count);
    }

    /** Ticks (which delivers async callbacks) until the console got a line containing the text. */
    public String awaitConsole(String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !text(server.consoleMessages()).contains(expected); i++) {
            tick(1);
            Thread.sleep(10);
        }
        return text(server.consoleMessages());
    }

    public static long balance(ServerPlayer player) {
        return MiguelEconomy.getEconomyService().getBalance(player.getUUID());
    }

    public static String text(List<Component> messages) {
        return messages.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    /** Everything the player was told since the last call, one message per line. */
    public static String chat(ServerPlayer player) {
        String text = text(player.messages());
        player.messages().clear();
        return text;
    }

    public static String lastMessage(ServerPlayer player) {
        return player.messages().isEmpty() ? "" : player.messages().get(player.messages().size() - 1).getString();
    }

    public static <T extends CustomPacketPayload> T lastPayload(ServerPlayer player, Class<T> type) {
        List<CustomPacketPayload> received = player.receivedPayloads();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (type.isInstance(received.get(i))) {
                return type.cast(received.get(i));
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " received");
    }

    public static ItemStack stack(String id, int count) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(ResourceLocation.withDefaultNamespace(id)));
        stack.setCount(count);
        return stack;
    }

    /** How many of the item the player's main inventory holds. */
    public static int count(ServerPlayer player, String id) {
        ResourceLocation key = ResourceLocation.withDefaultNamespace(id);
        return player.getInventory().items.stream().filter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).equals(key))
                .mapToInt(ItemStack::getCount).sum();
    }

    /** The client plays as this player from now on. */
    public static Minecraft playAs(ServerPlayer player) {
        Minecraft.getInstance().connectAs(player);
        return Minecraft.getInstance();
    }

    /** Sends a payload from the client, as a screen does. */
    public static void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /** Clicks a text field on the open screen, empties it and types the text. */
    public static void fill(int x, int y, String text) {
        Minecraft mc = Minecraft.getInstance();
        mc.click(x, y);
        mc.key(GLFW.GLFW_KEY_END);
        for (int i = 0; i < 12; i++) {
            mc.key(GLFW.GLFW_KEY_BACKSPACE);
        }
        mc.type(text);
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
