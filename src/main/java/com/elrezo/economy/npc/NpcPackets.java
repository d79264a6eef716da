/*
 * Defines the network payloads for an NPC click menu and an NPC banker screen: a menu snapshot and
 * a banker state snapshot, plus a menu selection, a deposit-all request, a withdraw request and a
 * success/message result. Each record pairs a fixed Type id in the "migueleconomy" namespace with
 * a StreamCodec that turns it into bytes and back. Simple records use StreamCodec.composite, and
 * the two with nested data use hand-written codecs. In those, decode must read fields in exactly
 * the order encode writes them, or every later field is misread.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Network payloads for the clickable NPC menu and the NPC banker.
 */
public class NpcPackets {

    // ---- S2C: snapshot of a spawn's menu ----

    public record MenuEntry(int index, String label) {
    }

    /**
     * Carries a spawn id, the NPC's display name and its menu entries. Each entry holds its own
     * index next to its label, so the index travels on the wire and need not equal the entry's
     * position in the list.
     */
    public record NpcMenuSnapshotPayload(
            String spawnId,
            String npcName,
            List<MenuEntry> entries
    ) implements CustomPacketPayload {

        public static final Type<NpcMenuSnapshotPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "npc_menu_snapshot"));

        /**
         * Wire layout: spawnId, npcName, a varint entry count, then a varint index and a UTF label
         * for each entry. Adding a field means changing encode and decode at the same point.
         */
        public static final StreamCodec<FriendlyByteBuf, NpcMenuSnapshotPayload> CODEC = new StreamCodec<>() {
            @Override
            public NpcMenuSnapshotPayload decode(FriendlyByteBuf buf) {
                String spawnId = buf.readUtf();
                String npcName = buf.readUtf();
                int count = buf.readVarInt();
                List<MenuEntry> entries = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    entries.add(new MenuEntry(buf.readVarInt(), buf.readUtf()));
                }
                return new NpcMenuSnapshotPayload(spawnId, npcName, entries);
            }

            @Override
            public void encode(FriendlyByteBuf buf, NpcMenuSnapshotPayload payload) {
                buf.writeUtf(payload.spawnId());
                buf.writeUtf(payload.npcName());
                // The count is written before the entries so decode knows how many index/label
                // pairs to read; for two entries this writes 2, then index, label, index, label.
                buf.writeVarInt(payload.entries().size());
                for (MenuEntry entry : payload.entries()) {
                    buf.writeVarInt(entry.index());
                    buf.writeUtf(entry.label());
                }
            }
        };

        /**
         * Stores an immutable copy, so later changes to the caller's list do not alter the
         * payload. List.copyOf throws NullPointerException on a null list or a null entry.
         */
        public NpcMenuSnapshotPayload {
            entries = List.copyOf(entries);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- C2S: player picked an entry from the menu ----

    public record NpcMenuSelectPayload(
            String spawnId,
            int index
    ) implements CustomPacketPayload {

        public static final Type<NpcMenuSelectPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "npc_menu_select"));

        /**
         * composite encodes the fields in argument order, the string spawn id and then the varint
         * index, and decodes them in that same order through the canonical constructor.
         */
        public static final StreamCodec<FriendlyByteBuf, NpcMenuSelectPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, NpcMenuSelectPayload::spawnId,
                ByteBufCodecs.VAR_INT, NpcMenuSelectPayload::index,
                NpcMenuSelectPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- S2C: synced NPC banker state ----

    public record NpcBankerSnapshotPayload(
            long balance,
            String currencySymbol,
            String currencyName,
            MoneyFormat.Style moneyStyle
    ) implements CustomPacketPayload {

        public static final Type<NpcBankerSnapshotPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "npc_banker_snapshot"));

        /**
         * Wire layout: varlong balance, currency symbol, currency name, then the Style flattened
         * into a boolean, a varlong and a varint. A field added to Style must be added to both
         * methods here.
         */
        public static final StreamCodec<FriendlyByteBuf, NpcBankerSnapshotPayload> CODEC = new StreamCodec<>() {
            @Override
            public NpcBankerSnapshotPayload decode(FriendlyByteBuf buf) {
                // Java evaluates constructor arguments left to right, so these reads consume the
                // buffer in the order encode wrote it.
                return new NpcBankerSnapshotPayload(
                        buf.readVarLong(),
                        buf.readUtf(),
                        buf.readUtf(),
                        new MoneyFormat.Style(
                                buf.readBoolean(),
                                buf.readVarLong(),
                                buf.readVarInt()
                        ));
            }

            @Override
            public void encode(FriendlyByteBuf buf, NpcBankerSnapshotPayload payload) {
                buf.writeVarLong(payload.balance());
                buf.writeUtf(payload.currencySymbol());
                buf.writeUtf(payload.currencyName());
                buf.writeBoolean(payload.moneyStyle().compactEnabled());
                buf.writeVarLong(payload.moneyStyle().compactThreshold());
                buf.writeVarInt(payload.moneyStyle().maxDecimals());
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- C2S: banker requests ----

    public record NpcBankerDepositAllPayload() implements CustomPacketPayload {
        public static final Type<NpcBankerDepositAllPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "npc_banker_deposit_all"));
        /**
         * A unit codec writes no bytes and decodes to the one instance given here; the payload is
         * only a signal.
         */
        public static final StreamCodec<FriendlyByteBuf, NpcBankerDepositAllPayload> CODEC =
                StreamCodec.unit(new NpcBankerDepositAllPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record NpcBankerWithdrawPayload(long amount) implements CustomPacketPayload {
        public static final Type<NpcBankerWithdrawPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "npc_banker_withdraw"));
        /**
         * The amount is sent as a varlong with no range check at this layer.
         */
        public static final StreamCodec<FriendlyByteBuf, NpcBankerWithdrawPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, NpcBankerWithdrawPayload::amount,
                NpcBankerWithdrawPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sent as a boolean flag followed by a UTF message string.
     */
    public record NpcBankerResultPayload(boolean success, String message) implements CustomPacketPayload {
        public static final Type<NpcBankerResultPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "npc_banker_result"));
        public static final StreamCodec<FriendlyByteBuf, NpcBankerResultPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, NpcBankerResultPayload::success,
                ByteBufCodecs.STRING_UTF8, NpcBankerResultPayload::message,
                NpcBankerResultPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

}
