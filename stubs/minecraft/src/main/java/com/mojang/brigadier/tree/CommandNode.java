// Stand-in for Mojang brigadier: a node of the command tree (root, literal or argument).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /**
     * Reads this node's part of the line at the reader's cursor; returns the parsed value
     * (literals return their name) or throws when the text does not fit.
     */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }

    public Predicate<S> getRequirement() { return requirement; }

    public boolean canUse(S source) { return requirement.test(source); }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public CommandNode<S> getChild(String name) { return children.get(name); }

    /** Adds a child; a second node with the same name merges its children into the first. */
    public void addChild(CommandNode<S> node) {
        // Brigadier always keeps the existing node, takes the new command when it is non-null and
        // merges the children. Here a node of another class replaces the existing one and its
        // children are lost, and a new command brings in the new node's requirement.
        CommandNode<S> had = children.get(node.getName());
        if (had == null) {
            children.put(node.getName(), node);
        } else if (had.getClass() == node.getClass()) {
            for (CommandNode<S> c : node.getChildren()) had.addChild(c);
            if (node.command != null) children.put(node.getName(), node.withChildrenOf(had));
        } else {
            children.put(node.getName(), node);
        }
    }

    private CommandNode<S> withChildrenOf(CommandNode<S> had) {
        for (CommandNode<S> c : had.getChildren()) if (getChild(c.getName()) == null) children.put(c.getName(), c);
        return this;
    }
}
