// Stand-in for Minecraft's Items (host API; not the real class): a small set of vanilla items with their stack limits and English names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Translations;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers a few vanilla items as plain Items, each with only a stack limit, and stores each
 * English name under item.minecraft.<path>. The real class registers far more, with stone, dirt,
 * chest and similar as BlockItems.
 */
public final class Items {
    public static final Item AIR = register("air", "Air", 64);
    public static final Item STONE = register("stone", "Stone", 64);
    public static final Item DIRT = register("dirt", "Dirt", 64);
    public static final Item COBBLESTONE = register("cobblestone", "Cobblestone", 64);
    public static final Item OAK_LOG = register("oak_log", "Oak Log", 64);
    public static final Item OAK_PLANKS = register("oak_planks", "Oak Planks", 64);
    public static final Item GLASS = register("glass", "Glass", 64);
    public static final Item SAND = register("sand", "Sand", 64);
    public static final Item TORCH = register("torch", "Torch", 64);
    public static final Item CHEST = register("chest", "Chest", 64);
    public static final Item COAL = register("coal", "Coal", 64);
    public static final Item IRON_INGOT = register("iron_ingot", "Iron Ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", "Gold Ingot", 64);
    public static final Item DIAMOND = register("diamond", "Diamond", 64);
    public static final Item EMERALD = register("emerald", "Emerald", 64);
    public static final Item REDSTONE = register("redstone", "Redstone Dust", 64);
    public static final Item WHEAT = register("wheat", "Wheat", 64);
    public static final Item BREAD = register("bread", "Bread", 64);
    public static final Item APPLE = register("apple", "Apple", 64);
    public static final Item CARROT = register("carrot", "Carrot", 64);
    public static final Item POTATO = register("potato", "Potato", 64);
    public static final Item COOKED_BEEF = register("cooked_beef", "Steak", 64);
    public static final Item EGG = register("egg", "Egg", 16);
    public static final Item SNOWBALL = register("snowball", "Snowball", 16);
    public static final Item ENDER_PEARL = register("ender_pearl", "Ender Pearl", 16);
    public static final Item BUCKET = register("bucket", "Bucket", 16);
    public static final Item DIAMOND_SWORD = register("diamond_sword", "Diamond Sword", 1);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", "Diamond Pickaxe", 1);

    private Items() {
    }

    private static Item register(String path, String englishName, int maxStackSize) {
        Translations.put("item.minecraft." + path, englishName);
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path),
                new Item(new Item.Properties().stacksTo(maxStackSize)));
    }
}
