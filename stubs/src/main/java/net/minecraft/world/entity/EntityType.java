// Stand-in for Minecraft's EntityType (host API; not the real class): a factory registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Translations;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Mob> VILLAGER = register("villager", Mob::new);
    public static final EntityType<Mob> WANDERING_TRADER = register("wandering_trader", Mob::new);
    public static final EntityType<Mob> PIG = register("pig", Mob::new);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
    /** Players are not created through their type (vanilla createNothing). */
    public static final EntityType<Player> PLAYER = register("player", null);

    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, String descriptionId) { this.factory = factory; this.descriptionId = descriptionId; }

    /** Null when the type cannot be created this way (player). */
    public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }

    public Component getDescription() { return Component.translatable(descriptionId); }

    /** Also gives the type its English name (wandering_trader → "Wandering Trader"), as vanilla's en_us.json does. */
    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory) {
        StringBuilder english = new StringBuilder();
        for (String word : name.split("_")) english.append(english.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        Translations.put("entity.minecraft." + name, english.toString());
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name),
            new EntityType<>(factory, "entity.minecraft." + name));
    }

    @Override public String toString() { return descriptionId; }
}
