/*
 * Defines six network payloads for the shop, each pairing a namespaced Type id with a StreamCodec
 * that writes its fields to a byte buffer and reads them back in the same order. Two of them carry
 * a whole ShopSnapshot of categories, entries, balance and money formatting, and one of those two
 * also carries a block position and block settings. The other four are small records built from
 * strings and numbers. The format has no field tags, only a count before each list, so any field
 * added, removed or reordered in an encode method must be mirrored exactly in the matching decode.
 * The snapshot layout is written out twice, so both copies must change together.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Groups the payload records and has no fields or methods of its own.
 */
public class ShopPackets {

    /**
     * Carries one ShopSnapshot, which CODEC flattens by hand into categories, entries and the
     * trailing balance and money-style fields.
     */
    public record ShopSnapshotPayload(ShopSnapshot snapshot) implements CustomPacketPayload {
        /**
         * The id by which this payload type is known; every record here uses a different path
         * under the same namespace, so the six ids do not collide.
         */
        public static final Type<ShopSnapshotPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "shop_snapshot")
        );

        /**
         * Uses RegistryFriendlyByteBuf rather than a plain FriendlyByteBuf because
         * ItemStack.STREAM_CODEC needs registry access to read and write item stacks.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopSnapshotPayload> CODEC = new StreamCodec<>() {
            @Override
            public ShopSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                // Counts come before their lists so the loops know how many records follow; a
                // negative count read here makes the ArrayList constructor throw
                // IllegalArgumentException, which ends the decode.
                int catCount = buf.readVarInt();
                List<ShopCategory> categories = new ArrayList<>(catCount);
                for (int c = 0; c < catCount; c++) {
                    String catId = buf.readUtf();
                    String catName = buf.readUtf();
                    // The icon travels as a ResourceLocation, so the iconId kept after decoding is
                    // that location's toString form rather than the exact string the sender held.
                    ResourceLocation iconLoc = buf.readResourceLocation();
                    String iconId = iconLoc.toString();
                    int itemCount = buf.readVarInt();
                    List<ShopEntry> entries = new ArrayList<>(itemCount);
                    for (int i = 0; i < itemCount; i++) {
                        // No item id string is on the wire; the id is rebuilt from the registry
                        // key of the decoded stack's item, so a stack of diamonds gives
                        // "minecraft:diamond".
                        ItemStack template = ItemStack.STREAM_CODEC.decode(buf);
                        String itemId = RegistryCompat.itemKey(template.getItem()).toString();
                        String displayName = buf.readUtf();
                        double buyPrice = buf.readDouble();
                        double sellPrice = buf.readDouble();
                        int quantity = buf.readVarInt();
                        boolean canBuy = buf.readBoolean();
                        boolean canSell = buf.readBoolean();
                        boolean dynamic = buf.readBoolean();
                        double pressureChange = buf.readDouble();
                        int ownedCount = buf.readVarInt();
                        // The entry is built from the bare Item, and the full decoded stack is
                        // then handed to it through resolveTemplate.
                        ShopEntry e = new ShopEntry(itemId, template.getItem(), displayName, buyPrice, sellPrice, quantity, canBuy, canSell, dynamic, pressureChange, ownedCount);
                        e.resolveTemplate(template);
                        entries.add(e);
                    }
                    Item iconItem = RegistryCompat.itemById(iconLoc);
                    categories.add(new ShopCategory(catId, catName, iconId, iconItem, entries));
                }
                // The balance is a varint-encoded long, so small non-negative values stay short:
                // 300 needs 9 bits and therefore 2 bytes, while any negative value takes the full
                // 10 bytes.
                long balance = buf.readVarLong();
                String symbol = buf.readUtf();
                String name = buf.readUtf();
                // Java evaluates constructor arguments left to right, so these three reads run in
                // the order encode writes compactEnabled, compactThreshold and maxDecimals;
                // swapping the arguments would misread the bytes.
                MoneyFormat.Style moneyStyle = new MoneyFormat.Style(buf.readBoolean(), buf.readVarLong(), buf.readVarInt());
                return new ShopSnapshotPayload(new ShopSnapshot(categories, balance, symbol, name, moneyStyle));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, ShopSnapshotPayload payload) {
                // Writes each category's id, name, icon, entry count and entries, then the
                // balance, the two currency strings and the money style, which is exactly the
                // sequence decode reads.
                ShopSnapshot snap = payload.snapshot;
                List<ShopCategory> cats = snap.getCategories();
                buf.writeVarInt(cats.size());
                for (ShopCategory cat : cats) {
                    buf.writeUtf(cat.getId());
                    buf.writeUtf(cat.getName());
                    buf.writeResourceLocation(RegistryCompat.parse(cat.getIconId()));
                    List<ShopEntry> entries = cat.getItems();
                    buf.writeVarInt(entries.size());
                    for (ShopEntry entry : entries) {
                        // The whole template stack is written instead of the entry's item id, and
                        // decode rebuilds that id from this stack.
                        ItemStack.STREAM_CODEC.encode(buf, entry.templateStack());
                        buf.writeUtf(entry.getDisplayName());
                        // Prices and pressure change are sent as full 8-byte doubles, so
                        // fractional values arrive unrounded; quantity and owned count are
                        // varints.
                        buf.writeDouble(entry.getBuyPrice());
                        buf.writeDouble(entry.getSellPrice());
                        buf.writeVarInt(entry.getQuantity());
                        buf.writeBoolean(entry.isCanBuy());
                        buf.writeBoolean(entry.isCanSell());
                        buf.writeBoolean(entry.isDynamic());
                        buf.writeDouble(entry.getPressureChange());
                        buf.writeVarInt(entry.getOwnedCount());
                    }
                }
                buf.writeVarLong(snap.getPlayerBalance());
                buf.writeUtf(snap.getCurrencySymbol());
                buf.writeUtf(snap.getCurrencyName());
                buf.writeBoolean(snap.getMoneyStyle().compactEnabled());
                buf.writeVarLong(snap.getMoneyStyle().compactThreshold());
                buf.writeVarInt(snap.getMoneyStyle().maxDecimals());
            }
        };

        /**
         * Returns this record's own TYPE constant, which ties the payload object to its registered
         * id.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Holds an action string, category and item ids, a long displayedPrice and an int tradeCount;
     * the codec copies these five fields as given, without checking them.
     */
    public record ShopActionPayload(String action, String categoryId, String itemId, long displayedPrice, int tradeCount) implements CustomPacketPayload {
        public static final Type<ShopActionPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "shop_action")
        );

        /**
         * Only strings and numbers are sent, so a plain FriendlyByteBuf is enough and no registry
         * access is needed.
         */
        public static final StreamCodec<FriendlyByteBuf, ShopActionPayload> CODEC = new StreamCodec<>() {
            @Override
            public ShopActionPayload decode(FriendlyByteBuf buf) {
                // Arguments are evaluated left to right, which matches the write order in encode;
                // each readUtf without a length argument accepts at most 32767 characters.
                return new ShopActionPayload(buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readVarLong(), buf.readVarInt());
            }

            @Override
            public void encode(FriendlyByteBuf buf, ShopActionPayload payload) {
                buf.writeUtf(payload.action);
                buf.writeUtf(payload.categoryId);
                buf.writeUtf(payload.itemId);
                buf.writeVarLong(payload.displayedPrice);
                buf.writeVarInt(payload.tradeCount);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wraps the same snapshot data as ShopSnapshotPayload with a BlockPos before it and five block
     * fields after it.
     */
    public record ShopBlockConfigSnapshotPayload(BlockPos pos, ShopSnapshot snapshot,
                                                 String selectedCategoryId, String selectedItemId,
                                                 String ownerName, int blockTier, String mode) implements CustomPacketPayload {
        public static final Type<ShopBlockConfigSnapshotPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "shop_block_config_snapshot")
        );

        /**
         * The snapshot section in both methods below repeats ShopSnapshotPayload's layout field
         * for field, so a change to one layout must be made in the other as well.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopBlockConfigSnapshotPayload> CODEC = new StreamCodec<>() {
            @Override
            public ShopBlockConfigSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                // The position is read before the category count because encode writes it first.
                BlockPos pos = buf.readBlockPos();
                int catCount = buf.readVarInt();
                List<ShopCategory> categories = new ArrayList<>(catCount);
                for (int c = 0; c < catCount; c++) {
                    String catId = buf.readUtf();
                    String catName = buf.readUtf();
                    ResourceLocation iconLoc = buf.readResourceLocation();
                    String iconId = iconLoc.toString();
                    int itemCount = buf.readVarInt();
                    List<ShopEntry> entries = new ArrayList<>(itemCount);
                    for (int i = 0; i < itemCount; i++) {
                        ItemStack template = ItemStack.STREAM_CODEC.decode(buf);
                        String itemId = RegistryCompat.itemKey(template.getItem()).toString();
                        String displayName = buf.readUtf();
                        double buyPrice = buf.readDouble();
                        double sellPrice = buf.readDouble();
                        int quantity = buf.readVarInt();
                        boolean canBuy = buf.readBoolean();
                        boolean canSell = buf.readBoolean();
                        boolean dynamic = buf.readBoolean();
                        double pressureChange = buf.readDouble();
                        int ownedCount = buf.readVarInt();
                        ShopEntry e = new ShopEntry(itemId, template.getItem(), displayName, buyPrice, sellPrice, quantity, canBuy, canSell, dynamic, pressureChange, ownedCount);
                        e.resolveTemplate(template);
                        entries.add(e);
                    }
                    Item iconItem = RegistryCompat.itemById(iconLoc);
                    categories.add(new ShopCategory(catId, catName, iconId, iconItem, entries));
                }
                long balance = buf.readVarLong();
                String symbol = buf.readUtf();
                String name = buf.readUtf();
                MoneyFormat.Style moneyStyle = new MoneyFormat.Style(buf.readBoolean(), buf.readVarLong(), buf.readVarInt());
                // The block fields follow the money style in the same order encode writes them:
                // selected category, selected item, owner name, tier and mode.
                String selectedCategoryId = buf.readUtf();
                String selectedItemId = buf.readUtf();
                String ownerName = buf.readUtf();
                int blockTier = buf.readVarInt();
                String mode = buf.readUtf();
                return new ShopBlockConfigSnapshotPayload(pos, new ShopSnapshot(categories, balance, symbol, name, moneyStyle), selectedCategoryId, selectedItemId, ownerName, blockTier, mode);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, ShopBlockConfigSnapshotPayload payload) {
                // writeBlockPos packs the position into a single 8-byte long, which readBlockPos
                // unpacks at the start of decode.
                buf.writeBlockPos(payload.pos);
                ShopSnapshot snap = payload.snapshot;
                List<ShopCategory> cats = snap.getCategories();
                buf.writeVarInt(cats.size());
                for (ShopCategory cat : cats) {
                    buf.writeUtf(cat.getId());
                    buf.writeUtf(cat.getName());
                    buf.writeResourceLocation(RegistryCompat.parse(cat.getIconId()));
                    List<ShopEntry> entries = cat.getItems();
                    buf.writeVarInt(entries.size());
                    for (ShopEntry entry : entries) {
                        ItemStack.STREAM_CODEC.encode(buf, entry.templateStack());
                        buf.writeUtf(entry.getDisplayName());
                        buf.writeDouble(entry.getBuyPrice());
                        buf.writeDouble(entry.getSellPrice());
                        buf.writeVarInt(entry.getQuantity());
                        buf.writeBoolean(entry.isCanBuy());
                        buf.writeBoolean(entry.isCanSell());
                        buf.writeBoolean(entry.isDynamic());
                        buf.writeDouble(entry.getPressureChange());
                        buf.writeVarInt(entry.getOwnedCount());
                    }
                }
                buf.writeVarLong(snap.getPlayerBalance());
                buf.writeUtf(snap.getCurrencySymbol());
                buf.writeUtf(snap.getCurrencyName());
                buf.writeBoolean(snap.getMoneyStyle().compactEnabled());
                buf.writeVarLong(snap.getMoneyStyle().compactThreshold());
                buf.writeVarInt(snap.getMoneyStyle().maxDecimals());
                // These five writes must stay after the money style, since decode reads them only
                // once the whole snapshot has been consumed.
                buf.writeUtf(payload.selectedCategoryId);
                buf.writeUtf(payload.selectedItemId);
                buf.writeUtf(payload.ownerName);
                // blockTier is a varint, so any tier from 0 to 127 takes one byte.
                buf.writeVarInt(payload.blockTier);
                buf.writeUtf(payload.mode);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Names a block position, a category id, an item id and a mode string; the codec writes the
     * four fields in declaration order.
     */
    public record ShopBlockSelectItemPayload(BlockPos pos, String categoryId, String itemId, String mode) implements CustomPacketPayload {
        public static final Type<ShopBlockSelectItemPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "shop_block_select_item")
        );

        public static final StreamCodec<FriendlyByteBuf, ShopBlockSelectItemPayload> CODEC = new StreamCodec<>() {
            @Override
            public ShopBlockSelectItemPayload decode(FriendlyByteBuf buf) {
                // The BlockPos is read first and then the three strings, relying on left-to-right
                // argument evaluation to match the writes in encode.
                return new ShopBlockSelectItemPayload(buf.readBlockPos(), buf.readUtf(), buf.readUtf(), buf.readUtf());
            }

            @Override
            public void encode(FriendlyByteBuf buf, ShopBlockSelectItemPayload payload) {
                buf.writeBlockPos(payload.pos);
                buf.writeUtf(payload.categoryId);
                buf.writeUtf(payload.itemId);
                buf.writeUtf(payload.mode);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Asks for one item's price history, identified by category id and item id.
     */
    public record PriceHistoryRequestPayload(String categoryId, String itemId) implements CustomPacketPayload {
        public static final Type<PriceHistoryRequestPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "price_history_request")
        );

        /**
         * StreamCodec.composite pairs each string codec with a getter and builds the record
         * through the constructor reference, writing categoryId and then itemId; the pairs must
         * follow the constructor's parameter order.
         */
        public static final StreamCodec<FriendlyByteBuf, PriceHistoryRequestPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, PriceHistoryRequestPayload::categoryId,
                ByteBufCodecs.STRING_UTF8, PriceHistoryRequestPayload::itemId,
                PriceHistoryRequestPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries an item's buy and sell flags, its current buy and sell prices as longs, and a list
     * of samples, each holding a timestamp, a buy price and a sell price.
     */
    public record PriceHistoryResponsePayload(String categoryId, String itemId, boolean canBuy, boolean canSell,
                                              long currentBuyPrice, long currentSellPrice,
                                              List<ShopPriceService.PriceHistorySample> samples) implements CustomPacketPayload {
        public static final Type<PriceHistoryResponsePayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "price_history_response")
        );

        public static final StreamCodec<FriendlyByteBuf, PriceHistoryResponsePayload> CODEC = new StreamCodec<>() {
            @Override
            public PriceHistoryResponsePayload decode(FriendlyByteBuf buf) {
                String categoryId = buf.readUtf();
                String itemId = buf.readUtf();
                boolean canBuy = buf.readBoolean();
                boolean canSell = buf.readBoolean();
                long currentBuyPrice = buf.readVarLong();
                long currentSellPrice = buf.readVarLong();
                // The sample count comes first, and each sample after it takes three varlongs.
                int count = buf.readVarInt();
                List<ShopPriceService.PriceHistorySample> samples = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Reads the sample fields in argument order, timestamp, buy price and sell
                    // price, which matches the three writes in encode.
                    samples.add(new ShopPriceService.PriceHistorySample(buf.readVarLong(), buf.readVarLong(), buf.readVarLong()));
                }
                return new PriceHistoryResponsePayload(categoryId, itemId, canBuy, canSell, currentBuyPrice, currentSellPrice, samples);
            }

            @Override
            public void encode(FriendlyByteBuf buf, PriceHistoryResponsePayload payload) {
                buf.writeUtf(payload.categoryId);
                buf.writeUtf(payload.itemId);
                buf.writeBoolean(payload.canBuy);
                buf.writeBoolean(payload.canSell);
                buf.writeVarLong(payload.currentBuyPrice);
                buf.writeVarLong(payload.currentSellPrice);
                // Iterates the list stored by the compact constructor, so the count written here
                // equals the number of samples that follow.
                buf.writeVarInt(payload.samples.size());
                for (ShopPriceService.PriceHistorySample sample : payload.samples) {
                    buf.writeVarLong(sample.timestampMillis());
                    buf.writeVarLong(sample.buyPrice());
                    buf.writeVarLong(sample.sellPrice());
                }
            }
        };

        /**
         * Runs for every construction, including the one at the end of decode.
         */
        public PriceHistoryResponsePayload {
            // List.copyOf gives an unmodifiable list, so later changes to the caller's list do not
            // reach the payload; it throws NullPointerException if the list or any sample is null.
            samples = List.copyOf(samples);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
