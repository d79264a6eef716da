// Stand-in for Minecraft's ClientLevel (host API; not the real class): the client's copy of a level, with the server level's dimension and registries.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ServerLevel mirror) {
        super(mirror.dimension(), mirror.registryAccess(), true);
    }
}
