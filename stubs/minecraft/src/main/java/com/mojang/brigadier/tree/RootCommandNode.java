// Stand-in for Mojang brigadier: the tree's root, holding the registered commands.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

public final class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, s -> true); }

    @Override public String getName() { return ""; }

    @Override public Object parse(StringReader reader) { return ""; }
}
