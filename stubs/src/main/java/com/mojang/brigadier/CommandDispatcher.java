// Stand-in for Brigadier's CommandDispatcher (host API; not the real class): the command tree, its parser and executor.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CommandDispatcher<S> {
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node held in the tree, which is the older node when this name was registered
        // before; Brigadier returns the freshly built node instead.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Internal result of a parse: the deepest context reached, the unread input and the errors met there. */
    public record ParseResults<S>(CommandContext<S> context, StringReader reader, List<CommandSyntaxException> errors) {
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContext<>(source, new LinkedHashMap<>(), null, 0));
    }

    /** Tries every usable child; the branch that reads all input wins, then one without errors, then the first. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        S source = context.getSource();
        List<CommandSyntaxException> errors = new ArrayList<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            CommandContext<S> next;
            try {
                next = child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, next);
            } else {
                result = new ParseResults<>(next, reader, List.of());
            }
            if (best == null || score(result) > score(best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    private static int score(ParseResults<?> r) {
        return (r.reader().canRead() ? 0 : 2) + (r.errors().isEmpty() ? 1 : 0);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.reader();
        if (reader.canRead()) {
            if (parse.errors().size() == 1) {
                throw parse.errors().get(0);
            }
            throw (parse.context().getNodeCount() == 0 ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        CommandContext<S> context = parse.context();
        if (context.getCommand() == null) {
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        // Runs the reached node's command once and returns its value; Brigadier also follows
        // redirects and forks and reports results to a consumer, none of which this stub does.
        return context.getCommand().run(context);
    }
}
