// Stand-in for Brigadier's RootCommandNode (host API; not the real class): the nameless root of the tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() { return ""; }

    @Override
    public CommandContext<S> parse(StringReader reader, CommandContext<S> context) {
        return context;
    }
}
