/*
 * Checks how the mod charges and refunds chunk claims and force-loads made through the FTB Chunks
 * and Open Parties and Claims APIs. Before the game starts, the three mod ids are marked as loaded
 * and both claim managers are emptied. One game then runs with claims at 100, force-loads at 50, a
 * 50% refund and a 300 starting balance; the ids are unmarked after all tests. Each test uses a
 * new op and its own chunk coordinates, ticks 20 after each change, then checks the balance, chat,
 * the claim service ledger and command output. Several tests restart the game and store the new
 * one in the shared field.
 */
package com.elrezo.economy.claim;

import static com.elrezo.economy.TestGame.balance;
import static com.elrezo.economy.TestGame.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.TestGame;
import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;

/** Claims made in the two claim-mod stand-ins, charged through the mod as loaded by its @Mod class. */
class ClaimJobsTest {
    /**
     * Open Parties and Claims calls take the dimension as a ResourceLocation, while the FTB calls
     * use Level.OVERWORLD.
     */
    private static final ResourceLocation OVERWORLD = ResourceLocation.parse("minecraft:overworld");
    /**
     * With these values, a claim takes a balance from 300 to 200, a claim plus a force-load takes
     * it to 150, and refunds are 25 for a force-load and 50 for a claim.
     */
    private static final String[] SETTINGS = {"claim_enabled = true", "claim_price = 100",
            "claim_forceload_price = 50", "claim_refund_percent = 50", "starting_balance = 300"};
    /**
     * A static folder, so start() and every restart and writeConfig call use the same game folder.
     */
    @TempDir
    static Path gameDir;
    /**
     * Not final, because restarts replace it.
     */
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        // The ids are marked before the game starts, so the game starts with these mods listed as
        // loaded.
        for (String id : new String[]{"ftbchunks", "ftbteams", "openpartiesandclaims"}) ModList.markLoaded(id);
        // Both claim managers start empty, so no claims from earlier runs are counted.
        FTBChunksAPI.api().getManager().clear();
        OpenPACServerAPI.get(null).getServerClaimsManager().clear();
        game = TestGame.withConfig(gameDir, SETTINGS);
    }

    @AfterAll
    static void stop() {
        // Puts the loaded-mod list back as it was for whatever runs after this class.
        for (String id : new String[]{"ftbchunks", "ftbteams", "openpartiesandclaims"}) ModList.unmarkLoaded(id);
    }

    private static ChunkTeamData ftb(ServerPlayer player) {
        // The player's personal team data; claims made through it belong to that player.
        return FTBChunksAPI.api().getManager().getPersonalData(player.getUUID());
    }

    private static ChunkDimPos pos(int x, int z) {
        return new ChunkDimPos(Level.OVERWORLD, x, z);
    }

    private static IServerClaimsManagerAPI opac() {
        return OpenPACServerAPI.get(game.server).getServerClaimsManager();
    }

    @Test
    void claimIsChargedAndEcoClaimShowsTheSummary() {
        ServerPlayer alice = game.op("Alice");
        // The command source is the server's, but the charge still goes to the chunk's owner.
        ftb(alice).claim(game.server.createCommandSourceStack(), pos(0, 0), false);
        game.tick(20);
        // 300 - 100 = 200.
        assertEquals(200, balance(alice));
        assertTrue(text(alice.messages()).contains("[Claims] Claimed chunk (0, 0) in minecraft:overworld for $100."));

        // The summary shows the resell value as 50% of the 100 paid, which is $50.
        assertEquals(1, game.run(alice, "/eco claim"));
        String own = text(alice.messages());
        assertTrue(own.contains("Claimed chunks: 1\nTotal paid: $100\nResell value: $50 (50% back on unclaim)\nBalance: $200"), own);
        assertTrue(own.contains("This chunk: paid $100, resell $50"), own);
        // The console form names the player, and its summary goes to the console messages.
        assertEquals(1, game.console("/eco claim Alice"));
        assertTrue(text(game.server.consoleMessages()).contains("Claims summary for Alice"));
    }

    @Test
    void ownerWhoCannotPayHasTheClaimOrForceloadUndone() {
        ServerPlayer bob = game.op("Bob");
        // 40 is below the 100 claim price.
        MiguelEconomy.getEconomyService().set(new UUID(0, 0), "Test", bob.getUUID(), "Bob", 40);
        opac().tryToClaim(OVERWORLD, bob.getUUID(), 0, 3, 3, 3, 3, false);
        game.tick(20);
        // The unclaim fails because the mod already removed the claim, and since nothing was
        // charged the balance stays at 40.
        assertFalse(opac().unclaim(OVERWORLD, 3, 3).getResultType().success, "the claim should be gone already");
        assertEquals(40, balance(bob));
        assertNull(MiguelEconomy.getClaimService().claimAt("minecraft:overworld", 3, 3));
        assertTrue(text(bob.messages()).contains(
                "You can't afford the claim cost ($100) - chunk (3, 3) in minecraft:overworld was unclaimed."));

        // 120 pays the 100 claim and leaves 20, which is below the 50 force-load fee, so the claim
        // stays and only the force-load is undone.
        MiguelEconomy.getEconomyService().set(new UUID(0, 0), "Test", bob.getUUID(), "Bob", 120);
        ftb(bob).claim(game.server.createCommandSourceStack(), pos(4, 4), false);
        ftb(bob).forceLoad(game.server.createCommandSourceStack(), pos(4, 4), false);
        game.tick(20);
        assertEquals(20, balance(bob));
        assertFalse(FTBChunksAPI.api().getManager().getChunk(pos(4, 4)).isForceLoaded());
        assertTrue(text(bob.messages()).contains("You can't afford the force-load cost ($50)"));
    }

    @Test
    void forceloadIsChargedAndHistoryClaimsListsTheRecords() {
        ServerPlayer carol = game.op("Carol");
        opac().tryToClaim(OVERWORLD, carol.getUUID(), 0, 5, 5, 5, 5, false);
        game.tick(20);
        // The force-load comes after the charged claim: 300 - 100 - 50 = 150.
        opac().tryToForceload(OVERWORLD, carol.getUUID(), 5, 5, 5, 5, true, false);
        game.tick(20);
        assertEquals(150, balance(carol));
        assertTrue(text(carol.messages()).contains("Force-loaded chunk (5, 5) in minecraft:overworld for $50."));

        // Returns 2, one for each record: the claim fee and the force-load fee.
        assertEquals(2, game.run(carol, "/history claims"));
        String history = text(carol.messages());
        assertTrue(history.contains("Force-load fee for chunk (5, 5)") && history.contains("Claim fee for chunk (5, 5)"), history);
    }

    @Test
    void removingForceloadAndUnclaimingRefundTheConfiguredPercent() {
        ServerPlayer dave = game.op("Dave");
        ftb(dave).claim(game.server.createCommandSourceStack(), pos(7, 7), false);
        ftb(dave).forceLoad(game.server.createCommandSourceStack(), pos(7, 7), false);
        game.tick(20);
        assertEquals(150, balance(dave));
        // Half of the 50 force-load fee comes back: 150 + 25 = 175; the unclaim then returns half
        // of 100: 175 + 50 = 225.
        ftb(dave).unForceLoad(game.server.createCommandSourceStack(), pos(7, 7), false);
        game.tick(20);
        assertEquals(175, balance(dave));
        ftb(dave).unclaim(game.server.createCommandSourceStack(), pos(7, 7), false);
        game.tick(20);
        assertEquals(225, balance(dave));
        String messages = text(dave.messages());
        assertTrue(messages.contains("Removed force-load on chunk (7, 7) in minecraft:overworld - refunded $25 (50%)."), messages);
        assertTrue(messages.contains("Unclaimed chunk (7, 7) in minecraft:overworld - refunded $50 (50%)."), messages);
        // Unclaiming also removes the chunk from the claim service's ledger.
        assertNull(MiguelEconomy.getClaimService().claimAt("minecraft:overworld", 7, 7));
    }

    @Test
    void ledgerSurvivesARestartAndClaimsThatExistAtStartAreNotCharged() throws Exception {
        ServerPlayer erin = game.op("Erin");
        // Chunk (9, 9) is ticked and charged, so Erin goes from 300 to 200.
        ftb(erin).claim(game.server.createCommandSourceStack(), pos(9, 9), false);
        game.tick(20);
        // Claimed after the last look: at the next start it already exists.
        ftb(erin).claim(game.server.createCommandSourceStack(), pos(10, 9), false);
        game = game.restart();
        ClaimService restarted = MiguelEconomy.getClaimService();
        // The saved ledger keeps the 100 paid for (9, 9), while (10, 9), found already claimed at
        // start, is entered with 0 paid and no charge.
        assertEquals(100, restarted.claimAt("minecraft:overworld", 9, 9).getPricePaid());
        assertEquals(0, restarted.claimAt("minecraft:overworld", 10, 9).getPricePaid());
        assertEquals(200, balance(erin));
        // The claims came back with the world, so the next look neither refunds nor charges them again.
        game.tick(20);
        assertEquals(200, balance(erin));
        assertEquals(100, MiguelEconomy.getClaimService().claimAt("minecraft:overworld", 9, 9).getPricePaid());
    }

    @Test
    void claimsOfAClaimModMissingAtAStartAreNeitherRefundedNorChargedAgain() {
        ServerPlayer gina = game.op("Gina");
        opac().tryToClaim(OVERWORLD, gina.getUUID(), 0, 14, 14, 14, 14, false);
        game.tick(20);
        assertEquals(200, balance(gina));
        // With Open Parties and Claims missing at this start, Gina's claim is neither refunded nor
        // dropped from the ledger.
        ModList.unmarkLoaded("openpartiesandclaims");
        try {
            game = game.restart();
            game.tick(20);
            assertEquals(200, balance(gina));
            assertEquals(100, MiguelEconomy.getClaimService().claimAt("minecraft:overworld", 14, 14).getPricePaid());
        } finally {
            // Marking the mod loaded again in finally keeps it loaded for the shared game and
            // later tests, even if an assertion above fails.
            ModList.markLoaded("openpartiesandclaims");
        }
        // Back with the mod loaded, the same claim is not charged a second time.
        game = game.restart();
        game.tick(20);
        assertEquals(200, balance(gina));
        // Unclaiming in the loaded mod still refunds.
        opac().unclaim(OVERWORLD, 14, 14);
        game.tick(20);
        // The refund is half the 100 paid: 200 + 50 = 250.
        assertEquals(250, balance(gina));
    }

    @Test
    void claimsMadeWhileClaimingIsOffStayFreeWhenItIsTurnedOn() throws Exception {
        ServerPlayer frank = game.op("Frank");
        // writeConfig always starts from the shipped defaults, so only the lines given here differ
        // from them; the starting balance stays at 300.
        TestGame.writeConfig(gameDir, "claim_enabled = false", "starting_balance = 300");
        // Clearing the console first makes awaitConsole wait for this reload's line, not an
        // earlier one.
        game.server.consoleMessages().clear();
        game.console("/eco reload");
        game.awaitConsole("reloaded.");
        ftb(frank).claim(game.server.createCommandSourceStack(), pos(12, 12), false);
        game.tick(20);
        // With claiming off, /eco claim returns 0 and only tells the player it is inactive.
        assertEquals(0, game.run(frank, "/eco claim"));
        assertTrue(text(frank.messages()).contains("Chunk claiming is not active on this server."));

        // Rewriting the original settings turns claiming back on. The chunk claimed while it was
        // off is entered with 0 paid, and Frank's 300 is not charged.
        TestGame.writeConfig(gameDir, SETTINGS);
        game.server.consoleMessages().clear();
        game.console("/eco reload");
        game.awaitConsole("reloaded.");
        assertEquals(0, MiguelEconomy.getClaimService().claimAt("minecraft:overworld", 12, 12).getPricePaid());
        assertEquals(300, balance(frank));
    }
}
