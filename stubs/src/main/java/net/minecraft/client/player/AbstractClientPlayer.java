// Stand-in for Minecraft's AbstractClientPlayer (host API; not the real class): a player on the client, with a default skin picked from its UUID.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile, Inventory inventory) {
        super(level, profile, inventory);
    }

    public PlayerSkin getSkin() {
        boolean slim = (getUUID().hashCode() & 1) == 1;
        return new PlayerSkin(ResourceLocation.withDefaultNamespace(slim ? "entity/player/slim/alex" : "entity/player/wide/steve"));
    }
}
