/*
 * Exercises the dashboard link, status, sync and reload commands from the console against a local
 * dashboard server. Every test shares one game, while each test starts a fresh dashboard, writes
 * its address into the config and stops it afterwards. The run helper issues a console command,
 * waits for the expected text, then clears the console log, so each check sees only its own
 * command's output. Drafts put on the dashboard are pulled by sync or reload and applied only when
 * every part validates. Applied drafts are then acknowledged back to the dashboard.
 */
package com.elrezo.economy.dashboard;

import static com.elrezo.economy.TestGame.configDir;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.TestGame;
import standin.dashboard.DashboardServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /eco dashboard and /eco reload against the dashboard stand-in on a loopback port. */
class DashboardJobsTest {
    /**
     * Static so that the single game started once in start keeps one directory, and its config,
     * across all tests.
     */
    @TempDir
    static Path gameDir;
    static TestGame game;
    DashboardServer web;

    @BeforeAll
    static void start() {
        game = new TestGame(gameDir);
    }

    @BeforeEach
    void startDashboard() throws Exception {
        // A new server for each test keeps one test's drafts and links on its own server.
        web = DashboardServer.start(0);
        useAddress(web.address());
    }

    @AfterEach
    void stopDashboard() {
        web.stop();
    }

    private void useAddress(String address) throws Exception {
        // Points the game's config at the address, then clears the console so that messages from
        // configuring are never matched by a later wait.
        game.configure("dashboard_url = \"" + address + "\"");
        game.server.consoleMessages().clear();
    }

    private String run(String command, String expected) throws Exception {
        game.console(command);
        // The command's output may come later, so the helper waits for it; the assert then shows
        // the whole console if the text never arrived.
        String console = game.awaitConsole(expected);
        assertTrue(console.contains(expected), console);
        game.server.consoleMessages().clear();
        return console;
    }

    private void link() throws Exception {
        run("/eco dashboard link", "Link code: ");
    }

    @Test
    void linkReportsTheCodeAndStatusReportsTheLink() throws Exception {
        run("/eco dashboard status", "Not linked to the dashboard at " + web.address() + ". Run /eco dashboard link.");
        link();
        // The server id is read from the dashboard's own status, so that the console line can be
        // compared exactly.
        String serverId = web.status().get("serverId").getAsString();
        run("/eco dashboard status", "Linked to the dashboard at " + web.address() + " as server " + serverId);
        // The mod list and the mod's item textures come from the loader through NeoModAssetResolver.
        assertTrue(web.status().getAsJsonObject("announced").get("mods").toString().contains("migueleconomy@"));
        assertTrue(web.status().getAsJsonObject("announced").getAsJsonObject("textures").has("migueleconomy:money"));
    }

    @Test
    void syncAppliesAChangedDraftAcknowledgesItAndThenFindsNothingNew() throws Exception {
        link();
        UUID gina = UUID.randomUUID();
        // Two drafts at once: a config value and a balance for a player id that has never joined.
        web.putDraft("config", "{\"values\":{\"currency_symbol\":\"G\"}}");
        web.putDraft("balances", "{\"balances\":{\"" + gina + "\":777}}");
        run("/eco dashboard sync", "Dashboard draft applied and MiguelEconomy reloaded.");
        assertEquals("G", MiguelEconomy.getEconomyService().getConfig().getCurrencySymbol());
        // The new symbol is written in place inside the existing config layout, keeping the
        // section header and the neighbouring key.
        assertTrue(Files.readString(configDir(gameDir).resolve("config.toml")).contains("# --- Currency and balances ---\ncurrency_name = \"coins\"\ncurrency_symbol = \"G\""));
        assertEquals(777, MiguelEconomy.getEconomyService().getBalance(gina));
        // Polls in 10 ms steps for up to about two seconds until the dashboard has an
        // acknowledgement, since the sync's console line can come before it.
        for (int i = 0; i < 200 && web.status().getAsJsonArray("acknowledgements").isEmpty(); i++) Thread.sleep(10);
        // Once acknowledged, nothing is pending, so the second sync finds no new draft.
        assertEquals(0, web.status().getAsJsonObject("pending").size());
        run("/eco dashboard sync", "No new dashboard drafts.");
    }

    @Test
    void reloadSyncsAnNpcDraftAndReloads() throws Exception {
        link();
        web.putDraft("npcs", "{\"npcs\":[{\"id\":\"dash_banker\",\"name\":\"Dash\",\"abilities\":[{\"type\":\"banker\"}]}]}");
        // Reload pulls and applies the draft before reloading, so the new NPC definition exists
        // afterwards.
        run("/eco reload", "Dashboard draft applied. MiguelEconomy configuration, shops, market, and orders reloaded.");
        assertNotNull(MiguelEconomy.getNpcService().getDefinition("dash_banker"));
    }

    @Test
    void aDraftThatFailsValidationIsRefusedAndNothingIsWritten() throws Exception {
        link();
        Path config = configDir(gameDir).resolve("config.toml");
        String before = Files.readString(config);
        // A valid config draft is paired with an invalid NPC draft; the whole batch is refused, so
        // even the valid config change is not written.
        web.putDraft("config", "{\"values\":{\"currency_name\":\"gems\"}}");
        web.putDraft("npcs", "{\"npcs\":[{\"id\":\"bad\",\"name\":\"Bad\",\"abilities\":[{\"type\":\"flying\"}]}]}");
        run("/eco dashboard sync", "Dashboard draft refused: abilities[0] has unknown type 'flying'");
        assertEquals(before, Files.readString(config));
        assertFalse(Files.exists(configDir(gameDir).resolve("npcs").resolve("bad.json")));

        // The reverse pairing: a non-numeric config value blocks an otherwise valid NPC draft.
        web.putDraft("config", "{\"values\":{\"starting_balance\":\"lots\"}}");
        web.putDraft("npcs", "{\"npcs\":[{\"id\":\"fine\",\"name\":\"Fine\",\"abilities\":[{\"type\":\"banker\"}]}]}");
        run("/eco dashboard sync", "Dashboard draft refused: config key 'starting_balance' must be a number");
        assertFalse(Files.exists(configDir(gameDir).resolve("npcs").resolve("fine.json")));
    }

    @Test
    void anUnreachableDashboardFailsButTheReloadStillHappens() throws Exception {
        link();
        // The game still holds the link, but nothing answers at the address, so reload reports the
        // failure and still reloads.
        web.stop();
        String console = run("/eco reload", "MiguelEconomy configuration, shops, market, and orders reloaded.");
        assertTrue(console.contains("Could not reach the dashboard at " + web.address()), console);
    }

    @Test
    void withNoAddressReloadSaysNothingOfTheDashboard() throws Exception {
        // An empty address leaves the dashboard out of reload entirely; the check ignores case
        // over the whole console.
        useAddress("");
        String console = run("/eco reload", "MiguelEconomy configuration, shops, market, and orders reloaded.");
        assertFalse(console.toLowerCase().contains("dashboard"), console);
    }
}
