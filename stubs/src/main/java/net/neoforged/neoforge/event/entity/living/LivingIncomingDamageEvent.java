// Stand-in for NeoForge's LivingIncomingDamageEvent (host API; not the real class): game bus, cancellable, damage about to land.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private final float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, float amount) { this.entity = entity; this.amount = amount; }

    public LivingEntity getEntity() { return entity; }
}
