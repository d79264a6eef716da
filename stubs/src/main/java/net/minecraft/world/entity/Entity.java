// Stand-in for Minecraft's Entity (host API; not the real class): identity, tags, name, position and removal.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the entity's state in plain fields, whereas vanilla keeps the custom name, its visibility
 * and silence in synched entity data.
 */
public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    private UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible, invulnerable, silent, removed;
    private double x, y, z;
    private float yRot, yHeadRot;

    protected Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    /** Vanilla caps an entity at 1024 tags; false when the tag was already there. */
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public Set<String> getTags() { return tags; }

    /**
     * Only stores the coordinates, whereas vanilla's setPos also rebuilds the bounding box.
     */
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public ChunkPos chunkPosition() { return new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4); }

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }
    /** Removes the entity from its level for good (vanilla RemovalReason.DISCARDED). */
    public void discard() { setRemoved(); }
    /** Stand-in: marks removed and drops the entity from its level's entity map. */
    public void setRemoved() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }
}
