// Stand-in for Minecraft's LivingEntity (host API; not the real class): hands, health, damage and death events.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY, offHand = ItemStack.EMPTY;
    private float health = getMaxHealth();

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack;
    }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return 20; }
    @Override public boolean isAlive() { return super.isAlive() && health > 0; }

    /**
     * Stand-in damage path (vanilla hurtServer): invulnerable entities are skipped before the event, as in vanilla;
     * otherwise LivingIncomingDamageEvent is posted on the game bus and, unless cancelled, health drops (death at 0).
     */
    public boolean hurt(float amount) {
        if (isInvulnerable() || !isAlive()) return false;
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, amount)).isCanceled()) return false;
        setHealth(health - amount);
        if (health <= 0) die();
        return true;
    }

    /** Stand-in of vanilla kill(): kills regardless of invulnerability. */
    public void kill() { setHealth(0); die(); }

    /** Posts LivingDeathEvent, then removes the entity (players override: they respawn in place). */
    protected void die() {
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(this));
        discard();
    }
}
