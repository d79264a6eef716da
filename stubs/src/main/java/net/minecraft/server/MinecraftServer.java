// Stand-in for Minecraft's MinecraftServer (host API; not the real class): three levels, players, profiles, commands, ticks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.BUILTIN;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final List<Component> consoleMessages = new ArrayList<>();
    private int tickCount;

    /** Stand-in: a running server with the overworld, the nether and the end. */
    public MinecraftServer() {
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public int getTickCount() { return tickCount; }

    /** Stand-in: one server tick (count + block-entity tickers); the start posts ServerTickEvent.Post itself. */
    public void tick() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tickBlockEntities();
    }

    /** The console: permission 4, feedback to consoleMessages() and standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), Vec3.ZERO, Vec2.ZERO, 4, null, message -> {
            consoleMessages.add(message);
            System.out.println("[console] " + message.getString());
        });
    }

    /** Stand-in: every message sent to the console source. */
    public List<Component> consoleMessages() { return consoleMessages; }

    /** Stand-in: a player logs in to the overworld at 0,64,0 (player list, profile cache, level entities). */
    public ServerPlayer joinPlayer(String name, UUID id) {
        ServerPlayer player = new ServerPlayer(this, overworld(), new GameProfile(id, name));
        player.setPos(0, 64, 0);
        playerList.getPlayers().add(player);
        profileCache.add(player.getGameProfile());
        overworld().addFreshEntity(player);
        return player;
    }

    /** Stand-in: the player logs out; the profile stays cached. */
    public void leavePlayer(ServerPlayer player) {
        playerList.getPlayers().remove(player);
        player.setRemoved();
    }
}
