// Stand-in for Minecraft's GameProfileArgument (host API; not the real class): player profiles, online or from the profile cache.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Turns one space-free token into a Result that looks up game profiles only when the command runs,
 * so unknown names fail at execution rather than while parsing.
 */
public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER = new SimpleCommandExceptionType(Component.literal("That player does not exist"));

    /** Vanilla shape: the parsed argument, resolved against the server when the command runs. */
    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    /** "@s" (the source), "@a" (every online player) or a name: online first, then the profile cache. */
    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        if (token.equals("@s")) return source -> List.of(source.getPlayerOrException().getGameProfile());
        if (token.equals("@a")) return source -> {
            List<GameProfile> profiles = new ArrayList<>();
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) profiles.add(p.getGameProfile());
            if (profiles.isEmpty()) throw EntityArgument.NO_PLAYERS_FOUND.create();
            return profiles;
        };
        // Any other token, including @p, @r, @e or a bracketed selector, is treated as a plain
        // name here, where vanilla parses it as a selector; such a token then fails as an unknown
        // player unless the profile cache holds it.
        return source -> {
            MinecraftServer server = source.getServer();
            ServerPlayer online = server.getPlayerList().getPlayerByName(token);
            if (online != null) return List.of(online.getGameProfile());
            return List.of(server.getProfileCache().get(token).orElseThrow(ERROR_UNKNOWN_PLAYER::create));
        };
    }
}
