/*
 * Static helpers for server-side player lookups. They resolve a player's name from the server's
 * profile cache and turn a command's game-profile argument into PlayerRef values holding an id and
 * a name.
 */
package com.elrezo.economy.compat;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerCompat {
    private ServerCompat() {
    }

    public static MinecraftServer server(ServerPlayer player) {
        return player.getServer();
    }

    /**
     * Returns null when the id is not cached or its cached name is blank, so callers need their
     * own fallback.
     */
    public static String cachedPlayerName(MinecraftServer server, UUID playerId) {
        return server.getProfileCache().get(playerId)
                .map(profile -> profile.getName())
                .filter(name -> !name.isBlank())
                .orElse(null);
    }

    /**
     * Throws CommandSyntaxException when the argument cannot be resolved; otherwise returns one
     * entry for each resolved profile, in the order the argument gives them.
     */
    public static List<PlayerRef> gameProfiles(CommandContext<CommandSourceStack> context,
                                               String argumentName) throws CommandSyntaxException {
        List<PlayerRef> result = new ArrayList<>();
        for (GameProfile profile : GameProfileArgument.getGameProfiles(context, argumentName)) {
            result.add(new PlayerRef(profile.getId(), profile.getName()));
        }
        return result;
    }
}
