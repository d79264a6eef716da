// Stand-in for Minecraft's ServerLevel (host API; not the real class): a server dimension whose chunks can be unloaded.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final Set<Long> unloadedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
    }

    /** Null when no such entity or its chunk's entities are not loaded. */
    public Entity getEntity(UUID id) {
        Entity entity = findEntity(id);
        return entity != null && isEntityChunkLoaded(entity) ? entity : null;
    }

    /** Every chunk is loaded unless a test/console unloaded it with setEntitiesLoaded. */
    public boolean areEntitiesLoaded(long chunkPos) { return !unloadedChunks.contains(chunkPos); }

    /** Stand-in: loads/unloads the entities of one chunk (ChunkPos.asLong). Unloaded entities are invisible. */
    public void setEntitiesLoaded(long chunkPos, boolean loaded) {
        if (loaded) unloadedChunks.remove(chunkPos); else unloadedChunks.add(chunkPos);
    }

    @Override protected boolean isEntityChunkLoaded(Entity entity) { return areEntitiesLoaded(entity.chunkPosition().toLong()); }
}
