// Stand-in for Minecraft's Level (host API; not the real class): blocks, block entities, entities and redstone in memory.
package net.minecraft.world.level;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Set<BlockPos> powered = new HashSet<>();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        this.dimension = dimension; this.registryAccess = registryAccess; this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public boolean isClientSide() { return clientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }

    // ---- blocks ----
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public boolean hasNeighborSignal(BlockPos pos) { return powered.contains(pos); }

    /** Stand-in: powers (or unpowers) the block at pos as if a neighbouring redstone source did. */
    public void setRedstone(BlockPos pos, boolean on) { if (on) powered.add(pos); else powered.remove(pos); }

    /**
     * Stand-in of a player placing a block: sets it, creates its block entity (EntityBlock.newBlockEntity) and then
     * calls Block.setPlacedBy with the placer and the item stack, as vanilla BlockItem.place does.
     */
    public BlockState placeBlock(BlockPos pos, Block block, LivingEntity placer, ItemStack stack) {
        if (!getBlockState(pos).isAir()) destroyBlock(pos, false);
        BlockState state = block.defaultBlockState();
        blocks.put(pos, state);
        if (block instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.newBlockEntity(pos, state);
            if (be != null) { be.setLevel(this); blockEntities.put(pos, be); }
        }
        block.setPlacedBy(this, pos, state, placer, stack);
        return state;
    }

    /** Stand-in of a right-click on a block with an empty hand: the block's useWithoutItem. */
    public InteractionResult useBlock(Player player, BlockPos pos) {
        return getBlockState(pos).useWithoutItem(this, player, new BlockHitResult(pos));
    }

    /**
     * Vanilla shape: replaces the block with air, runs the old block's onRemove (drops, block-entity removal) and,
     * when drop is true, drops the block's item. False when there was no block.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState old = getBlockState(pos);
        if (old.isAir()) return false;
        blocks.remove(pos);
        old.onRemove(this, pos, Blocks.AIR.defaultBlockState(), false);
        removeBlockEntity(pos);
        powered.remove(pos);
        ItemStack item = new ItemStack(old.getBlock());
        if (drop && !item.isEmpty()) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, item));
        return true;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Stand-in persistence (Launcher.stop): each placed block's registry id and position, with its block entity's NBT. */
    public JsonArray saveBlocks() {
        JsonArray saved = new JsonArray();
        blocks.forEach((pos, state) -> {
            JsonObject block = new JsonObject();
            block.addProperty("id", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            block.addProperty("pos", pos.asLong());
            BlockEntity be = blockEntities.get(pos);
            if (be != null) block.add("nbt", NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, be.saveWithoutMetadata(registryAccess)));
            saved.add(block);
        });
        return saved;
    }

    /** Stand-in (Launcher.start): puts saved blocks back as chunk loading does: no setPlacedBy; block entities read their NBT. */
    public void loadBlocks(JsonArray saved) {
        for (JsonElement element : saved) {
            JsonObject block = element.getAsJsonObject();
            BlockPos pos = BlockPos.of(block.get("pos").getAsLong());
            BlockState state = BuiltInRegistries.BLOCK.getValue(ResourceLocation.parse(block.get("id").getAsString())).defaultBlockState();
            blocks.put(pos, state);
            if (state.getBlock() instanceof EntityBlock entityBlock && entityBlock.newBlockEntity(pos, state) instanceof BlockEntity be) {
                if (block.has("nbt")) be.loadWithComponents((CompoundTag) JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, block.get("nbt")), registryAccess);
                be.setLevel(this);
                blockEntities.put(pos, be);
            }
        }
    }

    /** Stand-in: runs each block entity's ticker (EntityBlock.getTicker), as a server tick does. */
    public void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (!be.isRemoved() && be.getBlockState().getBlock() instanceof EntityBlock block) tick(block, be, be.getType());
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock block, BlockEntity be, BlockEntityType<T> type) {
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), type);
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), (T) be);
    }

    /** NeoForge's level capability lookup (ILevelExtension), for tests: e.g. the IItemHandler of a shop block. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    // ---- entities ----
    /** False when an entity with the same UUID is already in the level, as vanilla. */
    public boolean addFreshEntity(Entity entity) { return entities.putIfAbsent(entity.getUUID(), entity) == null; }

    /** Stand-in: called by Entity.setRemoved. */
    public void removeEntity(Entity entity) { entities.remove(entity.getUUID(), entity); }

    /** Stand-in: every entity in the level (including unloaded chunks), in the order added. */
    public Collection<Entity> allEntities() { return entities.values(); }

    protected Entity findEntity(UUID id) { return entities.get(id); }

    /** Stand-in: whether an entity in this chunk can be seen (ServerLevel unloads chunks). */
    protected boolean isEntityChunkLoaded(Entity entity) { return true; }

    /** Entities whose position lies in the box, of the tested class, accepted by the predicate. */
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entities.values()) {
            T cast = test.tryCast(entity);
            if (cast != null && isEntityChunkLoaded(entity) && box.contains(entity.getX(), entity.getY(), entity.getZ())
                && predicate.test(cast)) result.add(cast);
        }
        return result;
    }
}
