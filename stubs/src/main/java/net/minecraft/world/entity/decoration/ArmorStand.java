// Stand-in for Minecraft's ArmorStand (no host API; registry content, not the real class): a living entity that is not a Mob, e.g. an NPC configured as minecraft:armor_stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
}
