// Stand-in for Minecraft's EntityArgument (host API; not the real class): a single online player, by name, UUID, @s or @p.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.literal("No player was found"));
    public static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(Component.literal("Invalid name or UUID"));

    /** Stand-in for vanilla's EntitySelector: the raw token, resolved when the command runs. */
    public record Selector(String token) {
    }

    public static EntityArgument player() { return new EntityArgument(); }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String token = reader.getString().substring(start, reader.getCursor());
        // Vanilla parses full selectors, including @a, @e, @r and bracketed arguments such as
        // @p[distance=..5]; here every @ token other than the bare @s and @p is rejected as
        // invalid.
        if (token.isEmpty() || (token.startsWith("@") && !token.equals("@s") && !token.equals("@p"))) {
            reader.setCursor(start);
            throw ERROR_INVALID.createWithContext(reader);
        }
        return new Selector(token);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String token = context.getArgument(name, Selector.class).token();
        CommandSourceStack source = context.getSource();
        PlayerList players = source.getServer().getPlayerList();
        ServerPlayer found;
        if (token.equals("@s")) {
            found = source.getPlayer();
        } else if (token.equals("@p")) {
            Vec3 at = source.getPosition();
            found = players.getPlayers().stream()
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(at.x, at.y, at.z))).orElse(null);
        } else {
            found = players.getPlayerByName(token);
            if (found == null && token.length() == 36) {
                try { found = players.getPlayer(UUID.fromString(token)); } catch (IllegalArgumentException ignored) { }
            }
        }
        if (found == null) throw NO_PLAYERS_FOUND.create();
        return found;
    }
}
