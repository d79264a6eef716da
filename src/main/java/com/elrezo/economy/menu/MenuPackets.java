/*
 * Defines the two main menu network messages: a server-to-client snapshot carrying the balance,
 * currency symbol, money format style and section list, and a client-to-server choice carrying one
 * section id. The snapshot uses a hand-written codec whose read order must mirror its write order
 * field by field. The select message uses a composite codec over a single var-int.
 */
package com.elrezo.economy.menu;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class MenuPackets {

    /**
     * One menu entry; id holds one of MenuActionHandler's SECTION_ constants.
     */
    public record MenuSection(
            int id,
            String label,
            boolean enabled,
            String note
    ) {}

    public record MenuSnapshotPayload(
            long balance,
            String currencySymbol,
            MoneyFormat.Style moneyStyle,
            List<MenuSection> sections
    ) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<MenuSnapshotPayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "menu_snapshot"));

        /**
         * Wire layout: var-long balance, UTF symbol, boolean compact flag, var-long threshold,
         * var-int max decimals, var-int count, then per section a var-int id, UTF label, boolean
         * enabled and UTF note. A new field must be added at the same position in both encode and
         * decode.
         */
        public static final StreamCodec<FriendlyByteBuf, MenuSnapshotPayload> CODEC = new StreamCodec<>() {
            @Override
            public MenuSnapshotPayload decode(final FriendlyByteBuf buf) {
                final long balance = buf.readVarLong();
                final String currencySymbol = buf.readUtf();
                // Java evaluates arguments left to right, so the three reads consume
                // compactEnabled, compactThreshold and maxDecimals in the order encode writes
                // them.
                final MoneyFormat.Style moneyStyle = new MoneyFormat.Style(
                        buf.readBoolean(),
                        buf.readVarLong(),
                        buf.readVarInt());
                // The count read here both presizes the list and bounds the loop; a count of 2
                // reads exactly two sections of four fields each.
                final int size = buf.readVarInt();
                final List<MenuSection> sections = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    sections.add(new MenuSection(
                            buf.readVarInt(),
                            buf.readUtf(),
                            buf.readBoolean(),
                            buf.readUtf()));
                }
                return new MenuSnapshotPayload(balance, currencySymbol, moneyStyle, sections);
            }

            @Override
            public void encode(final FriendlyByteBuf buf, final MenuSnapshotPayload payload) {
                buf.writeVarLong(payload.balance());
                buf.writeUtf(payload.currencySymbol());
                buf.writeBoolean(payload.moneyStyle().compactEnabled());
                buf.writeVarLong(payload.moneyStyle().compactThreshold());
                buf.writeVarInt(payload.moneyStyle().maxDecimals());
                buf.writeVarInt(payload.sections().size());
                for (final MenuSection section : payload.sections()) {
                    buf.writeVarInt(section.id());
                    buf.writeUtf(section.label());
                    buf.writeBoolean(section.enabled());
                    buf.writeUtf(section.note());
                }
            }
        };

        /**
         * The compact constructor stores an unmodifiable copy, so later changes to the caller's
         * list never reach the payload; List.copyOf throws on a null list or a null element.
         */
        public MenuSnapshotPayload {
            sections = List.copyOf(sections);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record MenuSelectPayload(int sectionId) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<MenuSelectPayload> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("migueleconomy", "menu_select"));

        /**
         * The id is a bare var-int with no range check, which is why handleSelect needs its
         * default case for unknown ids.
         */
        public static final StreamCodec<FriendlyByteBuf, MenuSelectPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, MenuSelectPayload::sectionId,
                        MenuSelectPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
