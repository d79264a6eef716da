// Stand-in for Minecraft's Mob (host API; not the real class; concrete here so villagers, wandering traders and pigs can be created).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private boolean noAi, persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() { persistenceRequired = true; }
}
