// Stand-in for Minecraft's ServerPlayer (host API; not the real class): a connected player that records what it was sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final List<Component> messages = new ArrayList<>();
    private final List<CustomPacketPayload> receivedPayloads = new ArrayList<>();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile, null);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level; }

    public void sendSystemMessage(Component message) { messages.add(message); }
    /** overlay (action bar) messages are recorded like chat ones. */
    public void sendSystemMessage(Component message, boolean overlay) { messages.add(message); }

    /** Stand-in: every system message and command feedback this player got, in order. */
    public List<Component> messages() { return messages; }
    /** Stand-in: every payload sent to this player, after the codec round trip (PacketDistributor). */
    public List<CustomPacketPayload> receivedPayloads() { return receivedPayloads; }

    /** Stand-in: op level (0 by default; 4 = full operator). */
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override protected int getPermissionLevel() { return permissionLevel; }

    /** A source for commands typed by this player; feedback lands in messages(). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), new Vec2(0, getYRot()), permissionLevel,
            this, messages::add);
    }
}
