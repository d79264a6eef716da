/*
 * Gives block entities one save and load path that never touches CompoundTag directly.
 * saveAdditional and loadAdditional wrap the tag and the registry lookup in anonymous TagWriter
 * and TagReader objects and pass them to the subclass's saveData and loadData. Each wrapper
 * captures the tag of that one call, so it must not be kept after saveData or loadData returns.
 * Every getter except the UUID one takes a default for a missing key, so data saved before a key
 * existed still loads.
 */
package com.elrezo.economy.compat;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity base that keeps the version-specific NBT calls in one place: subclasses save and
 * load through TagWriter/TagReader, and their block calls handleRemoval when it is broken.
 */
public abstract class CompatBlockEntity extends BlockEntity {
    protected CompatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The writer is bound to the tag being saved; keys written here must match the keys loadData
     * reads back.
     */
    protected abstract void saveData(TagWriter writer);

    /**
     * A missing key gives the default passed in, so loadData should treat each default as the
     * never-saved case.
     */
    protected abstract void loadData(TagReader reader);

    /** Called by the block while it is being replaced, before the block entity goes away. */
    protected abstract void handleRemoval(Level level, BlockPos pos);

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The base call runs first, so the host's own fields are in the tag before the subclass
        // adds its keys beside them.
        super.saveAdditional(tag, registries);
        saveData(new TagWriter() {
            @Override
            public void putString(String key, String value) {
                tag.putString(key, value);
            }

            @Override
            public void putInt(String key, int value) {
                tag.putInt(key, value);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                tag.putBoolean(key, value);
            }

            @Override
            public void putUuid(String key, UUID value) {
                tag.putUUID(key, value);
            }

            @Override
            public void saveItems(NonNullList<ItemStack> items) {
                // The registry lookup captured from saveAdditional goes to the helper, which needs
                // it to encode the stacks.
                ContainerHelper.saveAllItems(tag, items, registries);
            }
        });
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loadData(new TagReader() {
            @Override
            public String getString(String key, String defaultValue) {
                // Only a missing key gives the default; a key that was saved with an empty string
                // still reads back as that empty string.
                return tag.contains(key) ? tag.getString(key) : defaultValue;
            }

            @Override
            public int getInt(String key, int defaultValue) {
                return tag.contains(key) ? tag.getInt(key) : defaultValue;
            }

            @Override
            public boolean getBoolean(String key, boolean defaultValue) {
                return tag.contains(key) ? tag.getBoolean(key) : defaultValue;
            }

            @Override
            public UUID getUuid(String key) {
                // An absent owner must read back as null, not as a zero UUID.
                return tag.hasUUID(key) ? tag.getUUID(key) : null;
            }

            @Override
            public void loadItems(NonNullList<ItemStack> items) {
                // The caller's list is filled in place, so it must already have the container's
                // size before loadData runs.
                ContainerHelper.loadAllItems(tag, items, registries);
            }
        });
    }
}
