// Stand-in for Minecraft's GameProfileCache (host API; not the real class): every profile seen, by UUID and by name.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public void add(GameProfile profile) { byId.put(profile.getId(), profile); }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(byId.get(id)); }

    /** Stand-in: every cached profile, for the launcher to save with the world. */
    public Collection<GameProfile> all() { return byId.values(); }

    /** Case-insensitive, as vanilla. */
    public Optional<GameProfile> get(String name) {
        return byId.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }
}
