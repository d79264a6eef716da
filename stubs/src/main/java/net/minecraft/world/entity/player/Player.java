// Stand-in for Minecraft's Player (host API; not the real class): profile, inventory, drops, permissions, entity clicks.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;

    /** inventory: null for a fresh one; the client's LocalPlayer passes the ServerPlayer's to share the live list. */
    protected Player(Level level, GameProfile gameProfile, Inventory inventory) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.inventory = inventory != null ? inventory : new Inventory(this);
        setUUID(gameProfile.getId());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : super.getItemInHand(hand);
    }
    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack); else super.setItemInHand(hand, stack);
    }

    /** Spawns the stack as an ItemEntity at the player's feet (vanilla throws it; here it just lies there). */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(entity);
        return entity;
    }

    protected int getPermissionLevel() { return 0; }
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }
    /** Vanilla also requires creative mode; the stand-in has no game modes. */
    public boolean canUseGameMasterBlocks() { return hasPermissions(2); }

    /** Right-click on an entity: posts PlayerInteractEvent.EntityInteract; a cancel gives its result, else PASS. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
    }

    /** Posts LivingDeathEvent, then respawns in place with full health (the stand-in has no death screen). */
    @Override protected void die() {
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(this));
        setHealth(getMaxHealth());
    }
}
