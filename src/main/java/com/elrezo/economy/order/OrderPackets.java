/*
 * Defines the custom payloads of the order feature: request payloads for opening the order list,
 * creating, fulfilling, claiming and cancelling, a matching result payload for the last four, and
 * a full orders snapshot. Each record carries a Type id under the "migueleconomy" namespace and a
 * StreamCodec. A codec's decode must read fields in exactly the order its encode writes them, or
 * every later field is misread. The four result payloads share one codec built by resultCodec,
 * which writes a boolean and a string. The snapshot codec writes the order list first, then the
 * balance, currency and order limits.
 */
package com.elrezo.economy.order;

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

public class OrderPackets {
    /**
     * Carries no data: the codec writes nothing and decode returns a new instance, so receiving
     * the packet is itself the whole message.
     */
    public record OpenOrdersRequestPayload() implements CustomPacketPayload {
        public static final Type<OpenOrdersRequestPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "open_orders_request")
        );

        public static final StreamCodec<FriendlyByteBuf, OpenOrdersRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public OpenOrdersRequestPayload decode(FriendlyByteBuf buf) {
                return new OpenOrdersRequestPayload();
            }

            @Override
            public void encode(FriendlyByteBuf buf, OpenOrdersRequestPayload payload) {
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record OrdersSnapshotPayload(OrdersSnapshot snapshot) implements CustomPacketPayload {
        public static final Type<OrdersSnapshotPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "orders_snapshot")
        );

        /**
         * Uses RegistryFriendlyByteBuf because the ItemStack stream codec needs registry access to
         * encode and decode items.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OrdersSnapshotPayload> CODEC = new StreamCodec<>() {
            @Override
            public OrdersSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                // The list is prefixed by its size as a VarInt. Decode reads exactly that many
                // entries and sizes the list up front.
                int orderCount = buf.readVarInt();
                List<OrderListingSnapshot> orders = new ArrayList<>(orderCount);

                for (int i = 0; i < orderCount; i++) {
                    String id = buf.readUtf();
                    UUID buyerUuid = buf.readUUID();
                    String buyerName = buf.readUtf();
                    // The decoded stack is handed to the snapshot constructor, which copies it
                    // again and sets a non-empty stack to a count of one.
                    ItemStack item = ItemStack.STREAM_CODEC.decode(buf);
                    long pricePerItem = buf.readVarLong();
                    int originalQuantity = buf.readVarInt();
                    int remainingQuantity = buf.readVarInt();
                    int storedQuantity = buf.readVarInt();
                    long creationTaxAmount = buf.readVarLong();
                    long createdAt = buf.readVarLong();
                    boolean cancelled = buf.readBoolean();

                    // Decoded values pass through the constructor, so a negative creation tax read
                    // from the buffer is again clamped to zero.
                    orders.add(new OrderListingSnapshot(
                            id,
                            buyerUuid,
                            buyerName,
                            item,
                            pricePerItem,
                            originalQuantity,
                            remainingQuantity,
                            storedQuantity,
                            creationTaxAmount,
                            createdAt,
                            cancelled
                    ));
                }

                // The trailing settings follow the list in the same order encode writes them.
                // Adding, removing or moving a field on one side needs the same change on the
                // other.
                long balance = buf.readVarLong();
                String symbol = buf.readUtf();
                String name = buf.readUtf();
                // Java evaluates constructor arguments left to right, so the flag, threshold and
                // decimals are read in the same order encode writes compactEnabled,
                // compactThreshold and maxDecimals.
                MoneyFormat.Style moneyStyle = new MoneyFormat.Style(buf.readBoolean(), buf.readVarLong(), buf.readVarInt());
                boolean enabled = buf.readBoolean();
                boolean taxEnabled = buf.readBoolean();
                int taxFreeListing = buf.readVarInt();
                int taxPercent = buf.readVarInt();
                int maxQuantity = buf.readVarInt();
                long minPrice = buf.readVarLong();
                long maxPrice = buf.readVarLong();
                int maxPlayerOrders = buf.readVarInt();
                int playerActiveOrders = buf.readVarInt();
                int maxTotalOrders = buf.readVarInt();
                int totalActiveOrders = buf.readVarInt();

                // The decoded list and settings are wrapped back into an OrdersSnapshot. The field
                // order in this call must match the OrdersSnapshot constructor's parameters.
                return new OrdersSnapshotPayload(new OrdersSnapshot(
                        orders,
                        balance,
                        symbol,
                        name,
                        moneyStyle,
                        enabled,
                        taxEnabled,
                        taxFreeListing,
                        taxPercent,
                        maxQuantity,
                        minPrice,
                        maxPrice,
                        maxPlayerOrders,
                        playerActiveOrders,
                        maxTotalOrders,
                        totalActiveOrders
                ));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, OrdersSnapshotPayload payload) {
                OrdersSnapshot snapshot = payload.snapshot();
                List<OrderListingSnapshot> orders = snapshot.getOrders();
                // The size written here is the count decode reads first. It must equal the number
                // of entries written by the loop below.
                buf.writeVarInt(orders.size());

                for (OrderListingSnapshot order : orders) {
                    buf.writeUtf(order.getId());
                    buf.writeUUID(order.getBuyerUuid());
                    buf.writeUtf(order.getBuyerName());
                    // getRequestedItemTemplate returns a copy, so encoding cannot alter the
                    // snapshot. The stack written has a count of one unless it is empty.
                    ItemStack.STREAM_CODEC.encode(buf, order.getRequestedItemTemplate());
                    buf.writeVarLong(order.getPricePerItem());
                    buf.writeVarInt(order.getOriginalQuantity());
                    buf.writeVarInt(order.getRemainingQuantity());
                    buf.writeVarInt(order.getStoredQuantity());
                    buf.writeVarLong(order.getCreationTaxAmount());
                    // Sent as raw epoch milliseconds. The receiver turns it back into an Instant
                    // through getCreatedAt.
                    buf.writeVarLong(order.getCreatedAtEpochMillis());
                    buf.writeBoolean(order.isCancelled());
                }

                // Everything after the order list is written once per snapshot, in the order
                // decode expects.
                buf.writeVarLong(snapshot.getPlayerBalance());
                buf.writeUtf(snapshot.getCurrencySymbol());
                buf.writeUtf(snapshot.getCurrencyName());
                buf.writeBoolean(snapshot.getMoneyStyle().compactEnabled());
                buf.writeVarLong(snapshot.getMoneyStyle().compactThreshold());
                buf.writeVarInt(snapshot.getMoneyStyle().maxDecimals());
                buf.writeBoolean(snapshot.isOrdersEnabled());
                buf.writeBoolean(snapshot.isOrdersTaxEnabled());
                buf.writeVarInt(snapshot.getOrdersTaxFreeListing());
                buf.writeVarInt(snapshot.getOrdersCreationTaxPercent());
                buf.writeVarInt(snapshot.getMaxQuantityPerOrder());
                buf.writeVarLong(snapshot.getMinPricePerItem());
                buf.writeVarLong(snapshot.getMaxPricePerItem());
                buf.writeVarInt(snapshot.getMaxConcurrentOrdersPerPlayer());
                buf.writeVarInt(snapshot.getCurrentPlayerActiveOrderCount());
                buf.writeVarInt(snapshot.getMaxTotalActiveOrders());
                buf.writeVarInt(snapshot.getTotalActiveOrderCount());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The requested item, the quantity and the price per item are sent in that order.
     */
    public record CreateOrderRequestPayload(ItemStack requestedItem, int quantity, long pricePerItem) implements CustomPacketPayload {
        public static final Type<CreateOrderRequestPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "create_order_request")
        );

        /**
         * The upper limit, in bytes, on the encoded size of the requested item stack that decode
         * will accept.
         */
        private static final int MAX_TEMPLATE_BYTES = 4096;

        public static final StreamCodec<RegistryFriendlyByteBuf, CreateOrderRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public CreateOrderRequestPayload decode(RegistryFriendlyByteBuf buf) {
                // The reader position is recorded before and after decoding the stack, so the
                // difference is the number of bytes the stack took on the wire.
                int startIndex = buf.readerIndex();
                ItemStack requestedItem = ItemStack.STREAM_CODEC.decode(buf);
                int stackBytes = buf.readerIndex() - startIndex;
                // Quantity and price are always read after the stack, even when the stack is about
                // to be discarded, so the buffer ends in the right place.
                int quantity = buf.readVarInt();
                long pricePerItem = buf.readVarLong();

                // A stack whose encoding took more than 4096 bytes is replaced by ItemStack.EMPTY.
                // For example, a stack taking 5000 bytes arrives as empty, while its quantity and
                // price are kept as sent.
                if (stackBytes > MAX_TEMPLATE_BYTES) {
                    requestedItem = ItemStack.EMPTY;
                }

                return new CreateOrderRequestPayload(requestedItem, quantity, pricePerItem);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, CreateOrderRequestPayload payload) {
                // Encode applies no size limit. The byte limit is checked only on the decoding
                // side.
                ItemStack.STREAM_CODEC.encode(buf, payload.requestedItem());
                buf.writeVarInt(payload.quantity());
                buf.writeVarLong(payload.pricePerItem());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CreateOrderResultPayload(boolean success, String message) implements CustomPacketPayload {
        public static final Type<CreateOrderResultPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "create_order_result")
        );

        /**
         * Built by resultCodec, so the wire form is one boolean followed by one string.
         */
        public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, CreateOrderResultPayload> CODEC =
                resultCodec(CreateOrderResultPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries the order id, the price per item as shown to the sender, and how many items to
     * deliver. These are written as a string, a VarLong and a VarInt.
     */
    public record FulfillOrderRequestPayload(String orderId, long displayedPricePerItem, int amountToDeliver) implements CustomPacketPayload {
        public static final Type<FulfillOrderRequestPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "fulfill_order_request")
        );

        public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, FulfillOrderRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public FulfillOrderRequestPayload decode(net.minecraft.network.FriendlyByteBuf buf) {
                // Arguments are evaluated left to right, so the id, price and amount are read in
                // the order encode writes them.
                return new FulfillOrderRequestPayload(
                        buf.readUtf(),
                        buf.readVarLong(),
                        buf.readVarInt()
                );
            }

            @Override
            public void encode(net.minecraft.network.FriendlyByteBuf buf, FulfillOrderRequestPayload payload) {
                buf.writeUtf(payload.orderId());
                buf.writeVarLong(payload.displayedPricePerItem());
                buf.writeVarInt(payload.amountToDeliver());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record FulfillOrderResultPayload(boolean success, String message) implements CustomPacketPayload {
        public static final Type<FulfillOrderResultPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "fulfill_order_result")
        );

        /**
         * Uses the shared result codec, so this payload has the same wire form as the other
         * results.
         */
        public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, FulfillOrderResultPayload> CODEC =
                resultCodec(FulfillOrderResultPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the order id, written as a single string.
     */
    public record ClaimOrderItemsRequestPayload(String orderId) implements CustomPacketPayload {
        public static final Type<ClaimOrderItemsRequestPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "claim_order_items_request")
        );

        public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, ClaimOrderItemsRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public ClaimOrderItemsRequestPayload decode(net.minecraft.network.FriendlyByteBuf buf) {
                // Reads the single string written by encode.
                return new ClaimOrderItemsRequestPayload(buf.readUtf());
            }

            @Override
            public void encode(net.minecraft.network.FriendlyByteBuf buf, ClaimOrderItemsRequestPayload payload) {
                buf.writeUtf(payload.orderId());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ClaimOrderItemsResultPayload(boolean success, String message) implements CustomPacketPayload {
        public static final Type<ClaimOrderItemsResultPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "claim_order_items_result")
        );

        /**
         * Uses the shared result codec, so the wire form is a boolean followed by a string.
         */
        public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, ClaimOrderItemsResultPayload> CODEC =
                resultCodec(ClaimOrderItemsResultPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the id of the order to cancel, written as a single string.
     */
    public record CancelOrderRequestPayload(String orderId) implements CustomPacketPayload {
        public static final Type<CancelOrderRequestPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "cancel_order_request")
        );

        public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, CancelOrderRequestPayload> CODEC = new StreamCodec<>() {
            @Override
            public CancelOrderRequestPayload decode(net.minecraft.network.FriendlyByteBuf buf) {
                // Reads the single string written by encode.
                return new CancelOrderRequestPayload(buf.readUtf());
            }

            @Override
            public void encode(net.minecraft.network.FriendlyByteBuf buf, CancelOrderRequestPayload payload) {
                buf.writeUtf(payload.orderId());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CancelOrderResultPayload(boolean success, String message) implements CustomPacketPayload {
        public static final Type<CancelOrderResultPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("migueleconomy", "cancel_order_result")
        );

        /**
         * Uses the shared result codec, so the wire form is a boolean followed by a string.
         */
        public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, CancelOrderResultPayload> CODEC =
                resultCodec(CancelOrderResultPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Lets resultCodec build any of the result records from a decoded flag and message, using the
     * record constructor passed as a method reference.
     */
    private interface ResultFactory<T> {
        T create(boolean success, String message);
    }

    /**
     * Decode is generic and goes through the factory. Encode has no shared accessor for T, so it
     * checks the payload's concrete type and pulls success and message from the matching record.
     */
    private static <T> StreamCodec<net.minecraft.network.FriendlyByteBuf, T> resultCodec(ResultFactory<T> factory) {
        return new StreamCodec<>() {
            @Override
            public T decode(net.minecraft.network.FriendlyByteBuf buf) {
                // The boolean is read before the string, matching the order in which writeResult
                // writes them.
                return factory.create(buf.readBoolean(), buf.readUtf());
            }

            @Override
            public void encode(net.minecraft.network.FriendlyByteBuf buf, T payload) {
                // Each supported result record gets its own branch. A new result record also needs
                // a branch here, or encoding it reaches the exception below.
                if (payload instanceof CreateOrderResultPayload createResult) {
                    writeResult(buf, createResult.success(), createResult.message());
                } else if (payload instanceof FulfillOrderResultPayload fulfillResult) {
                    writeResult(buf, fulfillResult.success(), fulfillResult.message());
                } else if (payload instanceof ClaimOrderItemsResultPayload claimResult) {
                    writeResult(buf, claimResult.success(), claimResult.message());
                } else if (payload instanceof CancelOrderResultPayload cancelResult) {
                    writeResult(buf, cancelResult.success(), cancelResult.message());
                } else {
                    // Any other payload type fails with an IllegalArgumentException naming its
                    // class, instead of writing a malformed packet.
                    throw new IllegalArgumentException("Unsupported order result payload: " + payload.getClass().getName());
                }
            }
        };
    }

    /**
     * Writes the shared result layout: the success flag, then the message.
     */
    private static void writeResult(net.minecraft.network.FriendlyByteBuf buf, boolean success, String message) {
        buf.writeBoolean(success);
        // A null message is written as an empty string, so after decoding it reads as "" rather
        // than null.
        buf.writeUtf(message == null ? "" : message);
    }
}
