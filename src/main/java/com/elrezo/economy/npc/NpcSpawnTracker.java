package com.elrezo.economy.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.compat.RegistryCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/**
 * Tracks every placed NPC entity (a spawnId -&gt; definitionId mapping) and keeps the
 * live Minecraft entity in sync with the placement record.
 *
 * <p>A spawned entity carries the {@code meco_npc} tag for purges only. The
 * authoritative link is the entity UUID held on the {@link SpawnRecord}, and whenever a
 * replacement is created, tagged entities near the recorded position that aren't linked
 * to any record are discarded.
 *
 * <p>Live-state lookups are gated on {@link ServerLevel#areEntitiesLoaded(long)}: an
 * entity in an unloaded chunk cannot be seen, so acting on it could summon a duplicate.
 */
public class NpcSpawnTracker {

    /** Tag stored on every spawned NPC entity for safe purges. */
    public static final String NPC_TAG = "meco_npc";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** A placed NPC (stable spawnId plus its live entity). */
    public static final class SpawnRecord {
        private final String spawnId;
        private final String npcId;
        private String dimension;
        private double x, y, z;
        private float yaw;
        private UUID entityUuid;
        /**
         * Set when definitions were reapplied while this NPC's chunk was unloaded. Forces
         * the live entity to be regenerated the next time its chunk is loaded, instead of
         * trusting the link.
         */
        private boolean pendingReapply;

        SpawnRecord(String spawnId, String npcId, String dimension, double x, double y, double z, float yaw, UUID entityUuid) {
            this.spawnId = spawnId;
            this.npcId = npcId;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.entityUuid = entityUuid;
        }

        public String getSpawnId() { return spawnId; }
        public String getNpcId() { return npcId; }
        public String getDimension() { return dimension; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public float getYaw() { return yaw; }
        public UUID getEntityUuid() { return entityUuid; }
    }

    /**
     * An entity discard that couldn't happen because its chunk's entities were unloaded.
     * Retired by {@link #processPendingDiscards} once the chunk is loaded.
     */
    private static final class PendingDiscard {
        private final String dimension;
        private final double x, y, z;
        private final UUID entityUuid;

        PendingDiscard(String dimension, double x, double y, double z, UUID entityUuid) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.entityUuid = entityUuid;
        }
    }

    /**
     * Insertion order fixes both iteration order and the order records are written to the file.
     */
    private final Map<String, SpawnRecord> spawns = new LinkedHashMap<>();
    private final List<PendingDiscard> pendingDiscards = new ArrayList<>();

    private NpcService npcService;
    private Path dataFile;
    /** Companion of {@code dataFile} persisting {@link #pendingDiscards} across restarts. */
    private Path pendingDiscardFile;

    /** How close a tagged entity must be to the recorded position to be adopted or discarded as a duplicate. */
    private static final double DUPLICATE_SAFETY_RADIUS = 0.5;

    public void initialize(Path modConfigDir, NpcService npcService) {
        this.npcService = npcService;
        try {
            Path dataDir = modConfigDir.resolve("data");
            Files.createDirectories(dataDir);
            this.dataFile = dataDir.resolve("npc_spawns.json");
            this.pendingDiscardFile = dataDir.resolve("npc_pending_discards.json");
            load();
            loadPendingDiscards();
        } catch (IOException e) {
            // A failure here leaves the tracker usable with whatever was loaded before the error.
            System.err.println("[MiguelEconomy] Failed to initialize NPC spawn tracker: " + e.getMessage());
        }
    }

    private void load() throws IOException {
        spawns.clear();
        // A missing or blank file means no placements.
        if (dataFile == null || !Files.exists(dataFile)) {
            return;
        }
        String content = Files.readString(dataFile);
        if (content.isBlank()) {
            return;
        }
        // A missing required field or malformed JSON throws here; initialize catches and logs it.
        JsonArray array = JsonParser.parseString(content).getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            String spawnId = obj.get("spawnId").getAsString();
            String npcId = obj.get("npcId").getAsString();
            String dimension = obj.get("dimension").getAsString();
            double x = obj.get("x").getAsDouble();
            double y = obj.get("y").getAsDouble();
            double z = obj.get("z").getAsDouble();
            float yaw = obj.get("yaw").getAsFloat();
            // An absent or JSON-null entityUuid loads as no link, matching save, which omits null
            // links.
            UUID entityUuid = (obj.has("entityUuid") && !obj.get("entityUuid").isJsonNull())
                    ? UUID.fromString(obj.get("entityUuid").getAsString()) : null;
            SpawnRecord record = new SpawnRecord(spawnId, npcId, dimension, x, y, z, yaw, entityUuid);
            // An absent flag means false; save only writes it when true.
            record.pendingReapply = obj.has("pendingReapply") && obj.get("pendingReapply").getAsBoolean();
            spawns.put(spawnId, record);
        }
    }

    /** Best-effort save variant for internal callers; logs instead of throwing. */
    private void saveQuietly() {
        try {
            save();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save NPC spawn data: " + e.getMessage());
        }
    }

    /**
     * Also callable from the synchronized public methods through saveQuietly; the lock is
     * reentrant.
     */
    private synchronized void save() throws IOException {
        if (dataFile == null) {
            return;
        }
        JsonArray array = new JsonArray();
        for (SpawnRecord record : spawns.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("spawnId", record.spawnId);
            obj.addProperty("npcId", record.npcId);
            obj.addProperty("dimension", record.dimension);
            obj.addProperty("x", record.x);
            obj.addProperty("y", record.y);
            obj.addProperty("z", record.z);
            obj.addProperty("yaw", record.yaw);
            if (record.entityUuid != null) {
                obj.addProperty("entityUuid", record.entityUuid.toString());
            }
            if (record.pendingReapply) {
                obj.addProperty("pendingReapply", true);
            }
            array.add(obj);
        }
        // The data is written to a sibling temp file first, then moved over the target. With
        // ATOMIC_MOVE, a reader or crash sees either the old or the new file, never a partial one.
        Path temp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(array) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move where the filesystem cannot move atomically.
            Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void loadPendingDiscards() throws IOException {
        pendingDiscards.clear();
        if (pendingDiscardFile == null || !Files.exists(pendingDiscardFile)) {
            return;
        }
        String content = Files.readString(pendingDiscardFile);
        if (content.isBlank()) {
            return;
        }
        JsonArray array = JsonParser.parseString(content).getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            pendingDiscards.add(new PendingDiscard(
                    obj.get("dimension").getAsString(),
                    obj.get("x").getAsDouble(),
                    obj.get("y").getAsDouble(),
                    obj.get("z").getAsDouble(),
                    UUID.fromString(obj.get("entityUuid").getAsString())));
        }
    }

    private void savePendingDiscardsQuietly() {
        if (pendingDiscardFile == null) {
            return;
        }
        try {
            // An empty queue deletes the file instead of writing an empty array;
            // loadPendingDiscards treats a missing file as empty.
            if (pendingDiscards.isEmpty()) {
                Files.deleteIfExists(pendingDiscardFile);
                return;
            }
            JsonArray array = new JsonArray();
            for (PendingDiscard pending : pendingDiscards) {
                JsonObject obj = new JsonObject();
                obj.addProperty("dimension", pending.dimension);
                obj.addProperty("x", pending.x);
                obj.addProperty("y", pending.y);
                obj.addProperty("z", pending.z);
                obj.addProperty("entityUuid", pending.entityUuid.toString());
                array.add(obj);
            }
            Path temp = pendingDiscardFile.resolveSibling(pendingDiscardFile.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(array) + "\n", StandardCharsets.UTF_8);
            try {
                Files.move(temp, pendingDiscardFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, pendingDiscardFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save pending NPC discards: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Placement
    // -------------------------------------------------------------------------

    /** Places a new NPC and spawns its live entity. */
    public synchronized SpawnRecord spawn(ServerLevel level, NpcDefinition definition, double x, double y, double z, float yaw) {
        // The spawnId is random and independent of the entity UUID, so it stays stable when the
        // entity is replaced.
        String spawnId = UUID.randomUUID().toString();
        Entity entity = spawnEntity(level, definition, x, y, z, yaw);
        // The record is kept even if the entity could not be created, with a null link;
        // ensureAllSpawned retries the spawn later.
        SpawnRecord record = new SpawnRecord(spawnId, definition.getId(), dimensionId(level), x, y, z, yaw,
                entity != null ? entity.getUUID() : null);
        spawns.put(spawnId, record);
        saveQuietly();
        return record;
    }

    /** Removes a placed NPC and discards its entity. */
    public synchronized boolean remove(String spawnId, MinecraftServer server) {
        SpawnRecord record = spawns.remove(spawnId);
        if (record == null) {
            return false;
        }
        discardEntity(record, server);
        saveQuietly();
        return true;
    }

    /** Finds the placed NPC whose recorded position is nearest the given point in a dimension. */
    public synchronized SpawnRecord findNearest(String dimension, double x, double y, double z) {
        SpawnRecord nearest = null;
        // Starts at the largest double, so the first record in the dimension always becomes the
        // first candidate. Strict < keeps the earlier record, in insertion order, on ties. Returns
        // null if the dimension has no records.
        double nearestDistSq = Double.MAX_VALUE;
        for (SpawnRecord record : spawns.values()) {
            if (!record.dimension.equals(dimension)) {
                continue;
            }
            double dx = record.x - x;
            double dy = record.y - y;
            double dz = record.z - z;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = record;
            }
        }
        return nearest;
    }

    /** Moves a placed NPC to a new position (discards and re-spawns the entity). */
    public synchronized boolean move(String spawnId, ServerLevel level, double x, double y, double z, float yaw, MinecraftServer server) {
        SpawnRecord record = spawns.get(spawnId);
        if (record == null) {
            return false;
        }
        // Must run before the position fields are overwritten. discardEntity finds the chunk, and
        // any queued discard, from the record's current dimension and coordinates, so the old
        // position is the one used.
        discardEntity(record, server);
        record.dimension = dimensionId(level);
        record.x = x;
        record.y = y;
        record.z = z;
        record.yaw = yaw;

        NpcDefinition definition = npcService.getDefinition(record.npcId);
        // A missing definition keeps the record with no linked entity; ensureAllSpawned drops it
        // later.
        Entity entity = (definition != null) ? spawnEntity(level, definition, x, y, z, yaw) : null;
        record.entityUuid = entity != null ? entity.getUUID() : null;
        // Fresh entity already reflects the current definition.
        record.pendingReapply = false;
        saveQuietly();
        return true;
    }

    public synchronized List<SpawnRecord> getSpawns() {
        // Returns an unmodifiable snapshot, so callers can iterate while the tracker changes.
        return List.copyOf(spawns.values());
    }

    public SpawnRecord getSpawn(String spawnId) {
        return spawns.get(spawnId);
    }

    /** Finds the placed NPC whose live entity has the given UUID, or null if none. */
    public synchronized SpawnRecord findByEntityUuid(UUID entityUuid) {
        for (SpawnRecord record : spawns.values()) {
            // The argument's equals is called, so a record with no linked entity never matches.
            // The argument must not be null.
            if (entityUuid.equals(record.entityUuid)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Discards every {@code meco_npc}-tagged entity within {@code radius} of the point that
     * is not linked to any spawn record. Entities linked to a tracked spawn are left alone.
     *
     * @return how many entities were discarded
     */
    public synchronized int purgeUntracked(ServerLevel level, double x, double y, double z, double radius) {
        int removed = 0;
        for (Entity entity : findTaggedEntitiesNear(level, x, y, z, radius)) {
            // Entities linked to a record are never discarded here, whatever their distance.
            if (findByEntityUuid(entity.getUUID()) == null) {
                entity.discard();
                removed++;
            }
        }
        return removed;
    }

    // -------------------------------------------------------------------------
    // Ensure + reconciliation
    // -------------------------------------------------------------------------

    /** Ensures every placed NPC has a live entity, dropping records whose definition is gone. */
    public synchronized void ensureAllSpawned(MinecraftServer server) {
        // Runs first so that entities queued for discard are gone before ensureSpawned looks for
        // untracked tagged survivors to adopt.
        processPendingDiscards(server);
        boolean changed = false;
        Iterator<Map.Entry<String, SpawnRecord>> iterator = spawns.entrySet().iterator();
        while (iterator.hasNext()) {
            SpawnRecord record = iterator.next().getValue();
            if (npcService.getDefinition(record.npcId) == null) {
                // Definition deleted. Drop the record only once its chunk's entities are
                // loaded (or its level is gone).
                ServerLevel level = resolveLevel(server, record.dimension);
                // Only an unloaded chunk in an existing level defers the drop. A missing level
                // drops the record now, and discardEntity then does nothing, because it cannot
                // resolve the level.
                if (level != null && !hasLoadedEntitiesAt(level, record.x, record.z)) {
                    continue;
                }
                discardEntity(record, server);
                iterator.remove();
                changed = true;
                continue;
            }
            // ensureSpawned returns true only when the record's link changed, so a save happens
            // only if something needs persisting.
            changed |= ensureSpawned(record, server);
        }
        if (changed) {
            saveQuietly();
        }
    }

    /**
     * Guarantees one live entity for the record. Defers (returns false) when the chunk's
     * entities aren't loaded: an unloaded survivor cannot be seen and would end up
     * duplicated. Adopts an untracked tagged survivor near the position rather than
     * spawning over it.
     */
    private boolean ensureSpawned(SpawnRecord record, MinecraftServer server) {
        ServerLevel level = resolveLevel(server, record.dimension);
        if (level == null) {
            return false;
        }
        if (!hasLoadedEntitiesAt(level, record.x, record.z)) {
            // Unloaded: a survivor may exist but can't be seen — replacing risks a duplicate.
            return false;
        }
        // Loaded and already linked, alive, nothing forces a regeneration: nothing to do.
        if (!record.pendingReapply && record.entityUuid != null) {
            // A linked entity that is missing or dead falls through to adoption or a fresh spawn.
            Entity existing = level.getEntity(record.entityUuid);
            if (existing != null && existing.isAlive()) {
                return false;
            }
        }
        NpcDefinition definition = npcService.getDefinition(record.npcId);
        // No removal happens here; ensureAllSpawned drops records whose definition is gone.
        if (definition == null) {
            return false;
        }
        if (record.pendingReapply) {
            // The survivor was spawned from the old definition, so it is replaced.
            record.pendingReapply = false;
            discardEntity(record, server);
            // Runs before the replacement is spawned, so the new entity is never among the
            // candidates. Entities linked to any record, including other NPCs that share this
            // spot, are kept.
            discardTaggedEntitiesNear(level, record.x, record.y, record.z);
            Entity replacement = spawnEntity(level, definition, record.x, record.y, record.z, record.yaw);
            record.entityUuid = replacement != null ? replacement.getUUID() : null;
            return true;
        }
        // Only tagged entities within DUPLICATE_SAFETY_RADIUS that no record links to can be
        // adopted. The first match wins, and returning true makes the caller save the new link.
        for (Entity candidate : findTaggedEntitiesNear(level, record.x, record.y, record.z)) {
            if (findByEntityUuid(candidate.getUUID()) == null) {
                // Adopt the untracked tagged entity instead of spawning a new one.
                record.entityUuid = candidate.getUUID();
                return true;
            }
        }
        Entity entity = spawnEntity(level, definition, record.x, record.y, record.z, record.yaw);
        record.entityUuid = entity != null ? entity.getUUID() : null;
        return true;
    }

    /**
     * Replaces entities of all placed NPCs so definition changes apply. NPCs whose chunk
     * entities are loaded are regenerated immediately; the others are flagged and
     * regenerated on first chunk load by {@link #ensureSpawned}. Records whose definition
     * no longer exists are removed.
     *
     * @return how many NPCs were flagged for deferred regeneration
     */
    public synchronized int reapplyDefinitions(MinecraftServer server) {
        int deferred = 0;
        Iterator<Map.Entry<String, SpawnRecord>> iterator = spawns.entrySet().iterator();
        while (iterator.hasNext()) {
            SpawnRecord record = iterator.next().getValue();
            ServerLevel level = resolveLevel(server, record.dimension);
            // A missing level is also counted as deferred. Such records keep the flag until their
            // level resolves and its chunk is loaded, and ensureAllSpawned may drop them first if
            // their definition is gone.
            if (level == null || !hasLoadedEntitiesAt(level, record.x, record.z)) {
                record.pendingReapply = true;
                deferred++;
                continue;
            }
            record.pendingReapply = false;
            discardEntity(record, server);
            // Also clear untracked tagged entities near the position.
            discardTaggedEntitiesNear(level, record.x, record.y, record.z);
            // The definition is looked up only after discarding, so an NPC whose definition was
            // deleted still loses its live entity before its record is removed.
            NpcDefinition definition = npcService.getDefinition(record.npcId);
            if (definition == null) {
                iterator.remove();
                System.err.println("[MiguelEconomy] NPC definition '" + record.npcId + "' no longer exists; removed spawn '" + record.spawnId + "'.");
                continue;
            }
            Entity entity = spawnEntity(level, definition, record.x, record.y, record.z, record.yaw);
            record.entityUuid = entity != null ? entity.getUUID() : null;
        }
        // Saved unconditionally, because flags may have been set even when no entity was replaced.
        saveQuietly();
        return deferred;
    }

    private static boolean hasLoadedEntitiesAt(ServerLevel level, double x, double z) {
        // Block coordinates are floored and then shifted by 4 to get the chunk, so negative
        // positions land in the right chunk. For example, x = -0.5 floors to -1, and -1 >> 4 is
        // chunk -1; plain truncation would wrongly give chunk 0. For x = 37.2, 37 >> 4 is chunk 2.
        return level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(Mth.floor(x) >> 4, Mth.floor(z) >> 4));
    }

    /** Tagged, non-player entities within the duplicate safety radius of the position. */
    private static List<Entity> findTaggedEntitiesNear(ServerLevel level, double x, double y, double z) {
        return findTaggedEntitiesNear(level, x, y, z, DUPLICATE_SAFETY_RADIUS);
    }

    /** Tagged, non-player entities within a given radius of the position. */
    private static List<Entity> findTaggedEntitiesNear(ServerLevel level, double x, double y, double z, double radius) {
        // This is a cube, not a sphere. With the default radius of 0.5 around x = 10.5, the box
        // spans x 10.0 to 11.0.
        AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        return level.getEntities(EntityTypeTest.forClass(Entity.class), box,
                e -> !(e instanceof Player) && e.getTags().contains(NPC_TAG));
    }

    /** Replacement-path cleanup: discards tagged entities near the position not linked to any record. */
    private void discardTaggedEntitiesNear(ServerLevel level, double x, double y, double z) {
        for (Entity entity : findTaggedEntitiesNear(level, x, y, z)) {
            if (findByEntityUuid(entity.getUUID()) == null) {
                entity.discard();
            }
        }
    }

    private void discardEntity(SpawnRecord record, MinecraftServer server) {
        if (record.entityUuid == null) {
            return;
        }
        ServerLevel level = resolveLevel(server, record.dimension);
        if (level == null) {
            return;
        }
        if (!hasLoadedEntitiesAt(level, record.x, record.z)) {
            // Unloaded: can't see the entity to kill it. Queue the discard so it happens
            // once its chunk is loaded.
            pendingDiscards.add(new PendingDiscard(record.dimension, record.x, record.y, record.z, record.entityUuid));
            savePendingDiscardsQuietly();
            return;
        }
        Entity entity = level.getEntity(record.entityUuid);
        if (entity != null) {
            entity.discard();
        }
    }

    /** Retires queued discards whose chunks are loaded now; drops entries whose level is gone. */
    private void processPendingDiscards(MinecraftServer server) {
        if (pendingDiscards.isEmpty()) {
            return;
        }
        boolean changed = false;
        Iterator<PendingDiscard> iterator = pendingDiscards.iterator();
        while (iterator.hasNext()) {
            PendingDiscard pending = iterator.next();
            ServerLevel level = resolveLevel(server, pending.dimension);
            if (level == null) {
                // The level cannot be resolved, so the entry could never be retired; it is
                // dropped.
                iterator.remove();
                changed = true;
                continue;
            }
            if (!hasLoadedEntitiesAt(level, pending.x, pending.z)) {
                continue;
            }
            Entity entity = level.getEntity(pending.entityUuid);
            if (entity != null) {
                entity.discard();
            }
            // The entry is retired even when no entity has that UUID, since there is nothing left
            // to discard once the chunk is loaded.
            iterator.remove();
            changed = true;
        }
        if (changed) {
            savePendingDiscardsQuietly();
        }
    }

    private Entity spawnEntity(ServerLevel level, NpcDefinition definition, double x, double y, double z, float yaw) {
        final ResourceLocation entityRl;
        try {
            // Any parse failure of the configured id is logged and yields no entity instead of
            // propagating.
            entityRl = RegistryCompat.parse(definition.getEntityId());
        } catch (Exception e) {
            System.err.println("[MiguelEconomy] Invalid entity id '" + definition.getEntityId() + "' for NPC '" + definition.getId() + "'.");
            return null;
        }
        net.minecraft.world.entity.EntityType<?> type = RegistryCompat.entityTypeById(entityRl);
        if (type == null) {
            return null;
        }
        Entity entity = RegistryCompat.createEntity(type, level);
        if (entity == null) {
            return null;
        }
        entity.setPos(x, y, z);
        entity.setYRot(yaw);
        entity.setYHeadRot(yaw);
        entity.setInvulnerable(true);
        entity.setSilent(true);
        // The tag is added before addFreshEntity, so the entity is already tagged when it enters
        // the level.
        entity.addTag(NPC_TAG);
        entity.setCustomName(NpcTextUtil.colorizedComponent(definition.getName()));
        entity.setCustomNameVisible(definition.isNameVisible());
        if (entity instanceof Mob mob) {
            // No AI and persistence keep the mob in place and stop it from despawning with the
            // chunk.
            mob.setNoAi(true);
            mob.setPersistenceRequired();
        }
        level.addFreshEntity(entity);
        return entity;
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimension) {
        try {
            // A malformed dimension string is treated like an unknown level: null.
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> key =
                    net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, RegistryCompat.parse(dimension));
            return server.getLevel(key);
        } catch (Exception e) {
            return null;
        }
    }

    private static String dimensionId(ServerLevel level) {
        // Gives the namespaced form, e.g. "minecraft:overworld", which resolveLevel parses back.
        return level.dimension().location().toString();
    }
}
