/*
 * Builds the Brigadier "claim" command, which reports what a player has spent on claimed chunks
 * and what they would get back. With no argument it reports on the player running it, then adds a
 * line about the chunk they stand in. With a player argument it resolves exactly one game profile
 * and reports on that owner. showSummary checks that the claim service is active, reads one
 * ClaimSummary, sends the header, the chunk and money lines and the balance, and returns the chunk
 * count as the command result.
 */
package com.elrezo.economy.claim;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.PlayerRef;
import com.elrezo.economy.compat.ServerCompat;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ClaimCommands {

    /**
     * Thrown both when the profile lookup finds nothing and when the single match carries no UUID.
     */
    private static final SimpleCommandExceptionType ERROR_PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(Component.literal("Player not found."));
    private static final SimpleCommandExceptionType ERROR_MULTIPLE_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.literal("Multiple players found. Use an exact player name or UUID."));

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.literal("claim")
                .executes(context -> {
                    // getPlayerOrException throws when the source is not a player, for example the
                    // console, so the bare form only works in game.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    return showSummary(context.getSource(), player.getUUID(), player.getName().getString(), player);
                })
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                        .executes(context -> {
                            PlayerRef target = getSingleGameProfile(context, "player");
                            // A null self switches the text to third person and skips the
                            // standing-chunk line, which needs a live player position.
                            return showSummary(context.getSource(), target.id(), target.nameOrEmpty(), null);
                        }));
    }

    private static int showSummary(CommandSourceStack source, UUID owner, String ownerName, ServerPlayer self) {
        ClaimService service = MiguelEconomy.getClaimService();
        // Returning 0 reports failure to Brigadier; no summary is read while the service is
        // inactive.
        if (!service.isActive()) {
            source.sendFailure(Component.literal("Chunk claiming is not active on this server."));
            return 0;
        }

        ClaimService.ClaimSummary summary = service.getSummary(owner);
        // Whether self is null decides both the wording ("You don't" against "<name> doesn't") and
        // the extra standing-chunk line.
        boolean isSelf = self != null;
        String subject = isSelf ? "You" : ownerName;

        source.sendSuccess(() -> Component.empty()
                .append(Component.literal("Claims").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal(isSelf ? " summary" : " summary for " + ownerName).withStyle(ChatFormatting.GRAY)), false);

        // With zero chunks the paid and resell lines are skipped, but the balance is still sent
        // below.
        if (summary.chunks() == 0) {
            source.sendSuccess(() -> Component.literal(subject + (isSelf ? " don't" : " doesn't") + " own any claimed chunks.")
                    .withStyle(ChatFormatting.GRAY), false);
        } else {
            // The force-loaded note is added only when that count is positive, e.g. 5 chunks with
            // 2 force-loaded gives "Claimed chunks: 5 (2 force-loaded)".
            source.sendSuccess(() -> Component.literal("Claimed chunks: " + summary.chunks()
                    + (summary.forceloaded() > 0 ? " (" + summary.forceloaded() + " force-loaded)" : "")).withStyle(ChatFormatting.WHITE), false);
            source.sendSuccess(() -> Component.literal("Total paid: " + format(summary.totalPaid())).withStyle(ChatFormatting.WHITE), false);
            source.sendSuccess(() -> Component.literal("Resell value: " + format(summary.resellValue())
                    + " (" + summary.resellPercent() + "% back on unclaim)").withStyle(ChatFormatting.WHITE), false);
        }

        String balanceText = format(summary.balance());
        source.sendSuccess(() -> Component.literal("Balance: " + balanceText).withStyle(ChatFormatting.WHITE), false);

        // When checking yourself, also note the chunk you're currently standing in.
        if (isSelf) {
            appendStandingClaim(source, self, summary.resellPercent());
        }
        // The chunk count becomes the command's integer result, so an owner with no claims returns
        // 0, the same as an inactive service.
        return summary.chunks();
    }

    private static void appendStandingClaim(CommandSourceStack source, ServerPlayer player, int percent) {
        String dimension = player.level().dimension().location().toString();
        // Looks up by dimension id and chunk coordinates; a null result means no tracked claim
        // covers this chunk.
        ClaimLedgerStore.KnownClaim here = MiguelEconomy.getClaimService().claimAt(
                dimension, player.chunkPosition().x, player.chunkPosition().z);
        if (here == null) {
            source.sendSuccess(() -> Component.literal("You're not standing in a tracked claim.")
                    .withStyle(ChatFormatting.DARK_GRAY), false);
            return;
        }

        // Resell covers the claim price plus any force-load price, and integer division truncates:
        // paid 150 at 75 percent gives 11250 / 100 = 112.
        long paid = here.getPricePaid() + here.getForceloadPricePaid();
        long resell = paid * percent / 100L;
        // The owner note is shown only when someone other than the viewer owns the chunk.
        boolean mine = here.getOwner().equals(player.getUUID());
        String ownerNote = mine ? "" : " (owned by " + ownerLabel(source, here.getOwner()) + ")";
        source.sendSuccess(() -> Component.literal("This chunk: paid " + format(paid) + ", resell " + format(resell)
                + ownerNote + (here.isForceLoaded() ? " [force-loaded]" : "")).withStyle(ChatFormatting.AQUA), false);
    }

    /**
     * Prefers the online player's name, then a non-blank cached name, and falls back to the raw
     * UUID string.
     */
    private static String ownerLabel(CommandSourceStack source, UUID owner) {
        ServerPlayer online = source.getServer().getPlayerList().getPlayer(owner);
        if (online != null) {
            return online.getName().getString();
        }
        String cached = ServerCompat.cachedPlayerName(source.getServer(), owner);
        return cached != null && !cached.isBlank() ? cached : owner.toString();
    }

    /**
     * All amounts go through the economy service so they match its currency formatting.
     */
    private static String format(long amount) {
        return MiguelEconomy.getEconomyService().formatCurrencyBalance(amount);
    }

    private static PlayerRef getSingleGameProfile(CommandContext<CommandSourceStack> context, String argument)
            throws CommandSyntaxException {
        // Exactly one profile with a non-null id is accepted. An empty result or a null id gives
        // "Player not found", and more than one match gives the multiple-players error.
        Collection<PlayerRef> profiles = ServerCompat.gameProfiles(context, argument);
        if (profiles.isEmpty()) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        }
        if (profiles.size() > 1) {
            throw ERROR_MULTIPLE_PLAYERS_FOUND.create();
        }
        PlayerRef profile = profiles.iterator().next();
        if (profile.id() == null) {
            throw ERROR_PLAYER_NOT_FOUND.create();
        }
        return profile;
    }
}
