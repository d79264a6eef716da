// Stand-in for Minecraft's LocalPlayer (host API; not the real class): the client's own player, mirroring a ServerPlayer: same profile, the same live Inventory object, and its permission level.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection = new ClientPacketListener();
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile(), serverPlayer.getInventory());
        this.serverPlayer = serverPlayer;
    }

    /** The server tells the client its level; here it is read off the server player. */
    @Override
    protected int getPermissionLevel() {
        int level = 4;
        while (level > 0 && !serverPlayer.hasPermissions(level)) level--;
        return level;
    }
}
