package com.elrezo.economy.market;

import com.elrezo.economy.MiguelEconomy;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;
import standin.Launcher;

/**
 * Shared set-up of the market and order tests: the mod started by the stand-in loader in a game
 * folder of its own, settings written into config.toml, players, and the client's mouse and keys.
 * The client's GUI is 427x240, so the tests click at coordinates worked out from the screens'
 * layout at that size.
 */
public final class MarketGame {
    public static Launcher game;
    private static Path gameDir;

    private MarketGame() {
    }

    /** Starts the mod with the shipped config.toml, changed by "key = value" settings. */
    public static Launcher start(Path dir, String... settings) throws Exception {
        gameDir = dir;
        writeConfig(settings);
        game = Launcher.start(dir);
        return game;
    }

    /** Stops the server and starts it again on the same folder, as a restart does. */
    public static Launcher restart() throws Exception {
        game.stop();
        game = Launcher.start(gameDir);
        return game;
    }

    /** Changes settings while running, then reloads them as /eco reload does. */
    public static void configure(String... settings) throws Exception {
        writeConfig(settings);
        MiguelEconomy.getEconomyService().reload();
    }

    private static void writeConfig(String... settings) throws Exception {
        Path file = gameDir.resolve("config/migueleconomymax/config.toml");
        String text;
        try (InputStream in = MarketGame.class.getResourceAsStream("/defaults/config.toml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String setting : List.of(settings)) {
            text = text.replaceFirst("(?m)^" + setting.split(" ")[0] + " = .*$", setting);
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, text.replaceFirst("(?m)^starting_balance = .*$", "starting_balance = 0"));
    }

    /** A player joins with a balance and items in the first inventory slots (slot 0 is the hand). */
    public static ServerPlayer join(String name, long balance, ItemStack... items) {
        ServerPlayer player = game.server.joinPlayer(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
        if (balance > 0) MiguelEconomy.getEconomyService().deposit(player.getUUID(), name, balance);
        for (int slot = 0; slot < items.length; slot++) player.getInventory().items.set(slot, items[slot]);
        return player;
    }

    public static ItemStack stack(String id, int count) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(ResourceLocation.withDefaultNamespace(id)));
        stack.setCount(count);
        return stack;
    }

    public static int count(ServerPlayer player, String id) {
        return player.getInventory().items.stream()
                .filter(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().equals(id)).mapToInt(ItemStack::getCount).sum();
    }

    public static long balance(ServerPlayer player) {
        return MiguelEconomy.getEconomyService().getBalance(player.getUUID());
    }

    public static int run(ServerPlayer player, String command) {
        return game.server.getCommands().run(player.createCommandSourceStack(), command);
    }

    public static String lastMessage(ServerPlayer player) {
        List<Component> messages = player.messages();
        return messages.get(messages.size() - 1).getString();
    }

    public static <T extends CustomPacketPayload> T last(ServerPlayer player, Class<T> type) {
        List<CustomPacketPayload> received = player.receivedPayloads();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (type.isInstance(received.get(i))) return type.cast(received.get(i));
        }
        throw new AssertionError("No " + type.getSimpleName() + " received");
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
        for (int i = 0; i < 12; i++) mc.key(GLFW.GLFW_KEY_BACKSPACE);
        mc.type(text);
    }
}
