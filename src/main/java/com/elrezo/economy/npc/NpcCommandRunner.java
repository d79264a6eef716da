package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.ServerCompat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runs the {@code commands} ability for an NPC, dispatched as the server console (permission
 * level 4). Only runs when {@code npc_commands_enabled} is set in the config.
 *
 * <p>Only the player's name is substitutable into a command line (via a literal {@code {player}}
 * token), and only when it consists of letters, digits and underscore (at most 16), so it never
 * contains whitespace, quotes, or command syntax.
 */
public final class NpcCommandRunner {

    /**
     * Matched against the whole string: 1 to 16 ASCII letters, digits or underscores.
     */
    private static final String SAFE_PLAYER_NAME = "[A-Za-z0-9_]{1,16}";
    /**
     * Static, so the disabled warning prints once per server run, not once per click.
     */
    private static boolean warnedDisabled = false;

    private NpcCommandRunner() {
    }

    public static void run(ServerPlayer player, NpcAbility.CommandsAbility ability) {
        if (!MiguelEconomy.getEconomyService().getConfig().isNpcCommandsEnabled()) {
            warnDisabledOnce();
            return;
        }

        MinecraftServer server = ServerCompat.server(player);
        if (server == null) {
            return;
        }

        // Validate once before dispatching so an unsafe player name is rejected for the whole
        // command list instead of half-applying it.
        String playerName = player.getName().getString();
        // The name is checked only when some command uses the token, so lists without it run for
        // any player name.
        boolean needsPlayerName = false;
        for (String command : ability.commands()) {
            if (command.contains("{player}")) {
                needsPlayerName = true;
                break;
            }
        }
        if (needsPlayerName && !playerName.matches(SAFE_PLAYER_NAME)) {
            System.err.println("[MiguelEconomy] Refusing to run NPC commands for player name '" + playerName
                    + "': only letters, numbers, and underscore (max 16) can be substituted into a console command.");
            return;
        }

        for (String command : ability.commands()) {
            String resolved = NpcTextUtil.withPlayerName(command, playerName);
            // Each line runs with the server's own command source, in list order. The prefixed
            // variant accepts a leading slash.
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), resolved);
        }
    }

    private static void warnDisabledOnce() {
        if (warnedDisabled) {
            return;
        }
        warnedDisabled = true;
        System.err.println("[MiguelEconomy] An NPC tried to run a 'commands' ability but npc_commands_enabled"
                + " is false. NPC commands run as the server console (permission level 4); set"
                + " npc_commands_enabled = true in config.toml if you wrote these command lists yourself.");
    }
}
