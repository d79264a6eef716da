/*
 * Exposes a block entity's sided container as a NeoForge item-handler capability. The registered
 * factory wraps the block entity and the queried side in SidedContainerItemHandler. That handler
 * maps its own slot indices 0..n-1 onto the container slots that getSlotsForFace returns for that
 * side. Every insert, extract and validity check goes through that mapping and the container's
 * per-face place and take checks. The handler keeps no slot state of its own and re-reads the
 * container on each call.
 */
package com.elrezo.economy.neoforge.compat;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

public final class NeoCapabilitiesCompat {

    private NeoCapabilitiesCompat() {
    }

    /**
     * The bound on BE guarantees every block entity of this type is a WorldlyContainer. A new
     * handler is built for each capability query.
     */
    public static <BE extends BlockEntity & WorldlyContainer> void registerSidedItemHandler(
            RegisterCapabilitiesEvent event,
            BlockEntityType<BE> type
    ) {
        // Registering against the block item-handler capability makes NeoForge call this factory
        // with the block entity and side whenever the capability is looked up on a block of this
        // type.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                (blockEntity, side) -> new SidedContainerItemHandler(blockEntity, side)
        );
    }

    private static class SidedContainerItemHandler implements IItemHandler {
        private final WorldlyContainer container;
        private final Direction side;

        private SidedContainerItemHandler(WorldlyContainer container, Direction side) {
            this.container = container;
            this.side = side;
        }

        @Override
        public int getSlots() {
            // The handler's slot count is the number of container slots exposed on this face, read
            // again on every call rather than cached.
            return container.getSlotsForFace(side).length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            int containerSlot = getContainerSlot(slot);
            return containerSlot >= 0 ? container.getItem(containerSlot) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            int containerSlot = getContainerSlot(slot);
            // Returning the input stack unchanged is how IItemHandler signals that nothing was
            // inserted; empty stacks and handler slots outside the face's range end here.
            if (stack.isEmpty() || containerSlot < 0) {
                return stack;
            }
            if (!container.canPlaceItemThroughFace(containerSlot, stack, side)) {
                return stack;
            }

            ItemStack existing = container.getItem(containerSlot);
            // Items merge only into a stack of the same item with identical components, so a
            // different item already in the slot blocks insertion entirely.
            if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
                return stack;
            }

            // The cap is the smallest of the container limit, the incoming item's limit and, if
            // present, the existing stack's limit; e.g. container 64, incoming ender pearls (max
            // 16) and 10 pearls already there give limit 16 and space 6.
            int limit = Math.min(container.getMaxStackSize(), stack.getMaxStackSize());
            if (!existing.isEmpty()) {
                limit = Math.min(limit, existing.getMaxStackSize());
            }

            int space = existing.isEmpty() ? limit : limit - existing.getCount();
            if (space <= 0) {
                return stack;
            }

            // Continuing the example, space 6 and an incoming count of 10 inserts 6 and returns a
            // remainder of 4.
            int toInsert = Math.min(space, stack.getCount());
            if (!simulate) {
                // A copy is stored into an empty slot, so this method leaves the caller's stack
                // untouched. An existing stack is grown in place, which is why setChanged is
                // called explicitly.
                if (existing.isEmpty()) {
                    ItemStack inserted = stack.copy();
                    inserted.setCount(toInsert);
                    container.setItem(containerSlot, inserted);
                } else {
                    existing.grow(toInsert);
                    container.setChanged();
                }
            }

            // Empty is returned when everything fits; otherwise a shrunk copy is returned, in both
            // simulated and real runs.
            if (toInsert >= stack.getCount()) {
                return ItemStack.EMPTY;
            }

            ItemStack remainder = stack.copy();
            remainder.shrink(toInsert);
            return remainder;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            int containerSlot = getContainerSlot(slot);
            if (amount <= 0 || containerSlot < 0) {
                return ItemStack.EMPTY;
            }

            ItemStack existing = container.getItem(containerSlot);
            // Extraction needs the face to allow taking this particular stack, not just the slot.
            if (existing.isEmpty() || !container.canTakeItemThroughFace(containerSlot, existing, side)) {
                return ItemStack.EMPTY;
            }

            int toExtract = Math.min(amount, existing.getCount());
            // Simulation returns a copy sized to what would be taken and leaves the container
            // unchanged; the real path delegates the split to removeItem.
            if (simulate) {
                ItemStack copy = existing.copy();
                copy.setCount(toExtract);
                return copy;
            }

            return container.removeItem(containerSlot, toExtract);
        }

        @Override
        public int getSlotLimit(int slot) {
            // The same container-wide limit is reported for every slot; per-item stack limits are
            // applied inside insertItem instead.
            return container.getMaxStackSize();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            int containerSlot = getContainerSlot(slot);
            // Validity uses only the face's place check; unlike insertItem, it ignores what
            // already sits in the slot.
            return containerSlot >= 0 && container.canPlaceItemThroughFace(containerSlot, stack, side);
        }

        /**
         * Maps a handler slot to a container slot, or to -1 when the index falls outside the
         * face's array; e.g. a face exposing [3, 5] maps 1 to 5 and 2 to -1.
         */
        private int getContainerSlot(int slot) {
            int[] slots = container.getSlotsForFace(side);
            return slot >= 0 && slot < slots.length ? slots[slot] : -1;
        }
    }
}
