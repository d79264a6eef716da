// Stand-in for Brigadier's CommandContext (host API; not the real class): source plus the parsed arguments of one command.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final int nodeCount;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command, int nodeCount) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.nodeCount = nodeCount;
    }

    public S getSource() { return source; }
    public Command<S> getCommand() { return command; }
    /** Internal: how many nodes (literals and arguments) the parse went through. */
    public int getNodeCount() { return nodeCount; }

    /** Internal: a copy one node further down, with an extra argument (null name: a literal). */
    public CommandContext<S> withNode(String argName, Object value, Command<S> nodeCommand) {
        Map<String, Object> args = new LinkedHashMap<>(arguments);
        if (argName != null) {
            args.put(argName, value);
        }
        return new CommandContext<>(source, args, nodeCommand, nodeCount + 1);
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        Class<?> boxed = clazz == int.class ? Integer.class : clazz == long.class ? Long.class
                : clazz == boolean.class ? Boolean.class : clazz == double.class ? Double.class : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        return (V) value;
    }
}
