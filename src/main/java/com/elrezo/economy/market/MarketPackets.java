/*
 * Sets out the wire format of the market's custom packets. Each record is a CustomPacketPayload
 * with a Type id under the "migueleconomy" namespace and a StreamCodec that writes and reads its
 * fields. Each decode must read fields in exactly the order its encode writes them; if one side
 * changes without the other, every later field is misread. The snapshot payload carries a whole
 * MarketSnapshot: listings plus balance, currency, money style and listing limits. The other
 * payloads carry small fixed sets of fields such as a listing id, a price, or a success flag with
 * a message.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class MarketPackets {

    /**
     * Has no fields, so the packet's type alone is the message; encode writes nothing and decode
     * just makes a new instance.
     */
    public record OpenMarketRequestPayload() implements CustomPacketPayload {
        public static final Type<OpenMarketRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "open_market_request"));
        public static final StreamCodec<FriendlyByteBuf, OpenMarketRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public OpenMarketRequestPayload decode(FriendlyByteBuf buf) {
                return new OpenMarketRequestPayload();
            }

            @Override
            public void encode(FriendlyByteBuf buf, OpenMarketRequestPayload payload) {
            }
        };

        /**
         * The networking layer matches a payload to its codec through this Type.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record MarketSnapshotPayload(MarketSnapshot snapshot) implements CustomPacketPayload {
        public static final Type<MarketSnapshotPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "market_snapshot"));
        /**
         * Uses RegistryFriendlyByteBuf rather than FriendlyByteBuf because ItemStack.STREAM_CODEC
         * needs registry access to encode and decode items.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarketSnapshotPayload> CODEC = new StreamCodec<>() {
            @Override
            public MarketSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                // The leading count tells the loop how many listing records follow; with zero the
                // loop is skipped and the trailing fields come right after.
                int listingCount = buf.readVarInt();
                List<MarketListingSnapshot> listings = new ArrayList<>(listingCount);
                for (int index = 0; index < listingCount; index++) {
                    String id = buf.readUtf();
                    UUID sellerUuid = buf.readUUID();
                    String sellerName = buf.readUtf();
                    // Reads the stack in the middle of the record, so it must stay between the
                    // seller name and the price, as encode writes it.
                    ItemStack stack = ItemStack.STREAM_CODEC.decode(buf);
                    long price = buf.readVarLong();
                    long createdAt = buf.readVarLong();
                    // The status travels as its serialized name string and is turned back into a
                    // status through fromSerializedName.
                    MarketListingStatus status = MarketListingStatus.fromSerializedName(buf.readUtf());
                    listings.add(new MarketListingSnapshot(id, sellerUuid, sellerName, stack, price, createdAt, status));
                }
                // After the listings come the balance, the currency symbol and name, the three
                // money style fields, then five counts, in the same order encode writes them.
                long balance = buf.readVarLong();
                String symbol = buf.readUtf();
                String name = buf.readUtf();
                // Java evaluates constructor arguments left to right, so the boolean, varlong and
                // varint are read in the same order encode writes compactEnabled, compactThreshold
                // and maxDecimals.
                MoneyFormat.Style moneyStyle = new MoneyFormat.Style(buf.readBoolean(), buf.readVarLong(), buf.readVarInt());
                int playerActiveListings = buf.readVarInt();
                int maxListingsPerPlayer = buf.readVarInt();
                int totalActiveListings = buf.readVarInt();
                int maxTotalListings = buf.readVarInt();
                int expirationDays = buf.readVarInt();
                // The five counts go in as player active listings, per-player max, total active,
                // total max and expiration days; swapping any of them would mislabel a limit on
                // the client.
                return new MarketSnapshotPayload(new MarketSnapshot(
                        listings,
                        balance,
                        symbol,
                        name,
                        moneyStyle,
                        playerActiveListings,
                        maxListingsPerPlayer,
                        totalActiveListings,
                        maxTotalListings,
                        expirationDays
                ));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, MarketSnapshotPayload payload) {
                // Listings are written in list order, so the decoded list keeps the server's
                // order.
                List<MarketListingSnapshot> listings = payload.snapshot.getListings();
                buf.writeVarInt(listings.size());
                for (MarketListingSnapshot listing : listings) {
                    buf.writeUtf(listing.getId());
                    buf.writeUUID(listing.getSellerUuid());
                    buf.writeUtf(listing.getSellerName());
                    // Writes a copy from getItemStack; the stream codec only reads the stack, so
                    // the copy costs memory but changes nothing on the wire.
                    ItemStack.STREAM_CODEC.encode(buf, listing.getItemStack());
                    buf.writeVarLong(listing.getPrice());
                    buf.writeVarLong(listing.getCreatedAtEpochMillis());
                    buf.writeUtf(listing.getStatus().getSerializedName());
                }
                // Writes the snapshot-wide values after every listing, which is where decode
                // expects them.
                buf.writeVarLong(payload.snapshot.getPlayerBalance());
                buf.writeUtf(payload.snapshot.getCurrencySymbol());
                buf.writeUtf(payload.snapshot.getCurrencyName());
                buf.writeBoolean(payload.snapshot.getMoneyStyle().compactEnabled());
                buf.writeVarLong(payload.snapshot.getMoneyStyle().compactThreshold());
                buf.writeVarInt(payload.snapshot.getMoneyStyle().maxDecimals());
                buf.writeVarInt(payload.snapshot.getCurrentPlayerActiveListingCount());
                buf.writeVarInt(payload.snapshot.getMaxListingsPerPlayer());
                buf.writeVarInt(payload.snapshot.getTotalActiveListingCount());
                buf.writeVarInt(payload.snapshot.getMaxTotalListings());
                buf.writeVarInt(payload.snapshot.getListingExpirationDays());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends the listing id together with the price the player saw, written as a UTF string then a
     * varlong.
     */
    public record MarketBuyRequestPayload(String listingId, long displayedPrice) implements CustomPacketPayload {
        public static final Type<MarketBuyRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "market_buy_request"));
        public static final StreamCodec<FriendlyByteBuf, MarketBuyRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public MarketBuyRequestPayload decode(FriendlyByteBuf buf) {
                return new MarketBuyRequestPayload(buf.readUtf(), buf.readVarLong());
            }

            @Override
            public void encode(FriendlyByteBuf buf, MarketBuyRequestPayload payload) {
                buf.writeUtf(payload.listingId);
                buf.writeVarLong(payload.displayedPrice);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends a success flag and a message, written as a boolean then a UTF string.
     */
    public record MarketBuyResultPayload(boolean success, String message) implements CustomPacketPayload {
        public static final Type<MarketBuyResultPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "market_buy_result"));
        public static final StreamCodec<FriendlyByteBuf, MarketBuyResultPayload> CODEC = new StreamCodec<>() {
            @Override
            public MarketBuyResultPayload decode(FriendlyByteBuf buf) {
                return new MarketBuyResultPayload(buf.readBoolean(), buf.readUtf());
            }

            @Override
            public void encode(FriendlyByteBuf buf, MarketBuyResultPayload payload) {
                buf.writeBoolean(payload.success);
                buf.writeUtf(payload.message);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends slot and quantity as varints and price as a varlong; for example, slot 5, quantity 16
     * and price 2500 are read back in that same order.
     */
    public record CreateMarketListingRequestPayload(int inventorySlot, int quantity, long price) implements CustomPacketPayload {
        public static final Type<CreateMarketListingRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "create_market_listing_request"));
        public static final StreamCodec<FriendlyByteBuf, CreateMarketListingRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public CreateMarketListingRequestPayload decode(FriendlyByteBuf buf) {
                return new CreateMarketListingRequestPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarLong());
            }

            @Override
            public void encode(FriendlyByteBuf buf, CreateMarketListingRequestPayload payload) {
                buf.writeVarInt(payload.inventorySlot);
                buf.writeVarInt(payload.quantity);
                buf.writeVarLong(payload.price);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends an action string, a listing id and a long value; the codec does not inspect any of
     * them, so what value means is settled by whoever handles the action.
     */
    public record MarketManageListingRequestPayload(String action, String listingId, long value) implements CustomPacketPayload {
        public static final Type<MarketManageListingRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "market_manage_listing_request"));
        public static final StreamCodec<FriendlyByteBuf, MarketManageListingRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public MarketManageListingRequestPayload decode(FriendlyByteBuf buf) {
                return new MarketManageListingRequestPayload(buf.readUtf(), buf.readUtf(), buf.readVarLong());
            }

            @Override
            public void encode(FriendlyByteBuf buf, MarketManageListingRequestPayload payload) {
                buf.writeUtf(payload.action);
                buf.writeUtf(payload.listingId);
                buf.writeVarLong(payload.value);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Has the same wire layout as MarketBuyResultPayload, but its own Type id keeps the two
     * packets apart.
     */
    public record MarketActionResultPayload(boolean success, String message) implements CustomPacketPayload {
        public static final Type<MarketActionResultPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "market_action_result"));
        public static final StreamCodec<FriendlyByteBuf, MarketActionResultPayload> CODEC = new StreamCodec<>() {
            @Override
            public MarketActionResultPayload decode(FriendlyByteBuf buf) {
                return new MarketActionResultPayload(buf.readBoolean(), buf.readUtf());
            }

            @Override
            public void encode(FriendlyByteBuf buf, MarketActionResultPayload payload) {
                buf.writeBoolean(payload.success);
                buf.writeUtf(payload.message);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
