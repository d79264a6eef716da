package com.elrezo.economy.shop;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.RegistryCompat;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import standin.Launcher;

/**
 * The mod loaded by the stand-in loader (its @Mod class, then the host's events) in a fresh game
 * folder, with helpers for players, items and what the client was sent.
 */
public final class ShopTestGame {
    public static Launcher game;
    public static MinecraftServer SERVER;

    private ShopTestGame() {
    }

    public static void start(Path gameDir) throws Exception {
        game = Launcher.start(gameDir);
        SERVER = game.server;
    }

    /** A new player with the given balance, whom the client plays as. */
    public static ServerPlayer join(String name, long balance) {
        ServerPlayer player = SERVER.joinPlayer(name, UUID.randomUUID());
        var economy = MiguelEconomy.getEconomyService();
        economy.withdraw(player.getUUID(), name, economy.getBalance(player.getUUID()));
        economy.deposit(player.getUUID(), name, balance);
        Minecraft.getInstance().connectAs(player);
        return player;
    }

    public static long balance(ServerPlayer player) {
        return MiguelEconomy.getEconomyService().getBalance(player.getUUID());
    }

    public static ItemStack stack(String path, int count) {
        ItemStack stack = new ItemStack(RegistryCompat.itemById(ResourceLocation.withDefaultNamespace(path)));
        stack.setCount(count);
        return stack;
    }

    /** How many of the item the player's main inventory holds. */
    public static int count(ServerPlayer player, String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return player.getInventory().items.stream().filter(s -> !s.isEmpty() && RegistryCompat.itemKey(s.getItem()).equals(id))
                .mapToInt(ItemStack::getCount).sum();
    }

    public static String lastMessage(ServerPlayer player) {
        return player.messages().isEmpty() ? "" : player.messages().get(player.messages().size() - 1).getString();
    }

    public static <T extends CustomPacketPayload> T lastPayload(ServerPlayer player, Class<T> type) {
        T found = null;
        for (CustomPacketPayload payload : player.receivedPayloads()) {
            if (type.isInstance(payload)) {
                found = type.cast(payload);
            }
        }
        return found;
    }
}
