/*
 * Builds the chat text for chunk claim and force-load events. Each string method takes the chunk's
 * coordinates and dimension from ClaimedChunkInfo and formats amounts through the given
 * EconomyService. styled then wraps any such string with the coloured prefix. Text and colour are
 * kept separate, so the caller chooses the severity.
 */
package com.elrezo.economy.claim;

import com.elrezo.economy.economy.EconomyService;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Text the claim system sends to players.
 *
 * Severity is colour-coded: green for a receipt, red for a notice. Both
 * carry a bold {@code [Claims]} prefix.
 *
 * Pure functions: no live game state.
 */
public final class ClaimMessages {

    /** Chat colouring for claim messages. */
    public enum Severity {
        /** A receipt, shown in green. */
        RECEIPT(ChatFormatting.GREEN),
        /** A notice, shown in red. */
        NOTICE(ChatFormatting.RED);

        /**
         * Read by styled for both the prefix and the body.
         */
        private final ChatFormatting color;

        Severity(ChatFormatting color) {
            this.color = color;
        }
    }

    /**
     * Private constructor: the class only has static methods and is never instantiated.
     */
    private ClaimMessages() {
    }

    /** Prefix and body in the severity's colour, prefix bolded. */
    public static Component styled(Severity severity, String text) {
        return Component.empty()
                .append(Component.literal("[Claims] ").withStyle(severity.color, ChatFormatting.BOLD))
                .append(Component.literal(text).withStyle(severity.color));
    }

    public static String claimPurchased(EconomyService economy, ClaimedChunkInfo chunk, long cost) {
        return "Claimed chunk (" + chunk.chunkX() + ", " + chunk.chunkZ() + ") in " + chunk.dimension()
                + " for " + economy.formatCurrencyBalance(cost) + ".";
    }

    /**
     * The text reports the chunk as unclaimed, but this method only builds the string and changes
     * no claim state.
     */
    public static String claimDenied(EconomyService economy, ClaimedChunkInfo chunk, long cost) {
        return "You can't afford the claim cost (" + economy.formatCurrencyBalance(cost)
                + ") - chunk (" + chunk.chunkX() + ", " + chunk.chunkZ()
                + ") in " + chunk.dimension() + " was unclaimed.";
    }

    /**
     * The refund and percent are passed in, not derived here: a refund of 75 at 50 gives "refunded
     * <75 formatted> (50%)". Nothing checks that they agree.
     */
    public static String claimRefunded(EconomyService economy, ClaimedChunkInfo chunk, long refund, int percent) {
        return "Unclaimed chunk (" + chunk.chunkX() + ", " + chunk.chunkZ()
                + ") in " + chunk.dimension() + " - refunded "
                + economy.formatCurrencyBalance(refund) + " (" + percent + "%).";
    }

    public static String forceloadPurchased(EconomyService economy, ClaimedChunkInfo chunk, long cost) {
        return "Force-loaded chunk (" + chunk.chunkX() + ", " + chunk.chunkZ()
                + ") in " + chunk.dimension() + " for " + economy.formatCurrencyBalance(cost) + ".";
    }

    /**
     * Like claimDenied, this only states that the force-load was removed; it does not remove it.
     */
    public static String forceloadDenied(EconomyService economy, ClaimedChunkInfo chunk, long cost) {
        return "You can't afford the force-load cost (" + economy.formatCurrencyBalance(cost)
                + ") - chunk (" + chunk.chunkX() + ", " + chunk.chunkZ()
                + ") in " + chunk.dimension() + " is no longer force-loaded.";
    }

    /**
     * Same shape as claimRefunded but worded for removing a force-load; the refund and percent
     * again come from the caller unchecked.
     */
    public static String forceloadRefunded(EconomyService economy, ClaimedChunkInfo chunk, long refund, int percent) {
        return "Removed force-load on chunk (" + chunk.chunkX() + ", " + chunk.chunkZ()
                + ") in " + chunk.dimension() + " - refunded "
                + economy.formatCurrencyBalance(refund) + " (" + percent + "%).";
    }
}
